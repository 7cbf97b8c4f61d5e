/*
 * Builds and caches record-reader classes at runtime with Javassist, one class per distinct array
 * of field type codes. createReader looks up the cached class under a Point key made from the
 * types, compiles it under a class lock on a miss, and returns a fresh instance. compileClass
 * subclasses AChunkReader with one typed chunk field c_i per type. It then adds source-generated
 * setChunks, getChunk, isNull and typed read methods, each of which switches on the field index
 * and delegates to that field's chunk at the reader's current row.
 */
package com.selsaren.store.record.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.buffer.impl.BufferChunkBoolean;
import com.selsaren.chunk.buffer.impl.BufferChunkDouble;
import com.selsaren.chunk.buffer.impl.BufferChunkFloat;
import com.selsaren.chunk.buffer.impl.BufferChunkLong;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.dic.impl.Point;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.CompiledProperty;

import java.security.ProtectionDomain;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

public class ChunkReaderCompiler {

	/**
	 * Chunk reader class cache
	 */
	protected static ConcurrentMap<Point, Class<? extends AChunkReader>> cache = new ConcurrentHashMap<>();

	/** Id of the last generated class */
	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * @param types the types of the fields to read
	 * @return a new instance of the compiled chunk reader for these types
	 */
	public static AChunkReader createReader(int[] types) {

		// Compute key
		Point point = new Point(types);

		// Check if we already instantiated this
		Class<? extends AChunkReader> reader = cache.get(point);

		// Fast path without locking: once a class is cached, later calls with an equal types array
		// skip compilation entirely.
		if (reader == null) {

			// Locking on the compiler class means only one thread compiles at a time, so two
			// racing misses for the same key cannot define two classes.
			synchronized (ChunkReaderCompiler.class) {

				// Check again (in case this is being compiled)
				reader = cache.get(point);

				// Second lookup under the lock: another thread may have compiled and cached the
				// class between the first get and acquiring the lock.
				if (reader == null) {

					// We don't have the compiled implementation,
					// let's compile a new class
					reader = compileClass(types);

					// Add to cache
					cache.put(point, reader);
				}
			}

		}

		try {
			// The cached class is shared, but each call returns a new instance, which needs an
			// accessible no-argument constructor on the generated subclass.
			return reader.newInstance();
		} catch (Exception e) {
			throw new QuartetRuntimeException("Could not instantiate compiled chunk reader.", e);
		}

	}

	/**
	 * Compile a new chunk reader class with one chunk field per given type.
	 * 
	 * @param types the types of the fields to read
	 * @return the compiled class
	 */
	public static Class<? extends AChunkReader> compileClass(int[] types) {

		// The counter gives each compiled class a distinct name, since defining two classes with
		// the same name in one class loader fails.
		String className = AChunkReader.class.getName() + "_" + COUNTER.getAndIncrement();

		try {
			ClassPool classPool = ClassPool.getDefault();

			// Load base class CtClass
			CtClass baseClass = classPool.get(AChunkReader.class.getName());

			// Load columns CtClass
			CtClass chunkBooleanClass = classPool.get(BufferChunkBoolean.class.getName());
			CtClass chunkIntClass = classPool.get(IChunkInteger.class.getName());
			CtClass chunkLongClass = classPool.get(BufferChunkLong.class.getName());
			CtClass chunkDoubleClass = classPool.get(BufferChunkDouble.class.getName());
			CtClass chunkFloatClass = classPool.get(BufferChunkFloat.class.getName());
			CtClass chunkObjectClass = classPool.get(ChunkObject.class.getName());




			// Create the class from the base class
			CtClass cls = classPool.makeClass(className, baseClass);


			// Field names c_0, c_1, … must match the names used in the generated method sources
			// below, which address fields only by their position.
			for (int t = 0; t < types.length; t++) {
				int type = types[t];

				String fieldName = "c_" + t;

				CtField field;
				// The dictionary test comes first, so a dictionary-coded field is always stored as
				// an integer chunk whatever its underlying type.
				if (Types.isDictionary(type)) {
					field = new CtField(chunkIntClass, fieldName, cls);
				} else if (type == Types.TYPE_BOOLEAN) {
					field = new CtField(chunkBooleanClass, fieldName, cls);
				} else if (type == Types.TYPE_INT) {
					field = new CtField(chunkIntClass, fieldName, cls);
				} else if (type == Types.TYPE_LONG) {
					field = new CtField(chunkLongClass, fieldName, cls);
				} else if (type == Types.TYPE_DOUBLE) {
					field = new CtField(chunkDoubleClass, fieldName, cls);
				} else if (type == Types.TYPE_FLOAT) {
					field = new CtField(chunkFloatClass, fieldName, cls);
				} else if (type == Types.TYPE_OBJECT) {
					field = new CtField(chunkObjectClass, fieldName, cls);
				} else if (type == Types.TYPE_STRING) {
					field = new CtField(chunkObjectClass, fieldName, cls);
				}
				else {
					// Thrown inside the try block, so callers receive it wrapped in the
					// QuartetRuntimeException from the catch below.
					throw new IllegalArgumentException("The chunk reader compiler does not support type: " + Types.toString(type));
				}

				cls.addField(field);
			}



			// Instrument the class
			cls.addMethod(CtNewMethod.make(getSetChunksSrc(types), cls));
			cls.addMethod(CtNewMethod.make(getGetChunkSrc(types.length), cls));

			// Every read method calls the same-named method on every field, so each chunk field
			// type must declare all of them or CtNewMethod.make fails to compile.
			cls.addMethod(CtNewMethod.make(getIsNullSrc(types.length), cls));
			cls.addMethod(CtNewMethod.make(getReadBooleanSrc(types.length), cls));
			cls.addMethod(CtNewMethod.make(getReadIntSrc(types.length), cls));
			cls.addMethod(CtNewMethod.make(getReadLongSrc(types.length), cls));
			cls.addMethod(CtNewMethod.make(getReadDoubleSrc(types.length), cls));
			cls.addMethod(CtNewMethod.make(getReadFloatSrc(types.length), cls));
			cls.addMethod(CtNewMethod.make(getReadObjectSrc(types.length), cls));


			// The class is defined in the loader of CompiledProperty, which must therefore be able
			// to resolve AChunkReader and every chunk class referenced above.
			ProtectionDomain protectionDomain = CompiledProperty.class.getProtectionDomain();
			ClassLoader contextClassLoader = CompiledProperty.class.getClassLoader();

			@SuppressWarnings("unchecked")
			Class<? extends AChunkReader> javaClass = (Class<? extends AChunkReader>) cls.toClass(contextClassLoader, protectionDomain);

			return javaClass;

		}  catch (Exception e) {
			throw new QuartetRuntimeException("Could not compile reader class.", e);
		}
	}

	public static String getIsNullSrc(int fieldCount) {
		return getReadSrc("boolean", "isNull", fieldCount);
	}

	public static String getReadIntSrc(int fieldCount) {
		return getReadSrc("int", "readInt", fieldCount);
	}

	public static String getReadBooleanSrc(int fieldCount) {
		return getReadSrc("boolean", "readBoolean", fieldCount);
	}

	public static String getReadLongSrc(int fieldCount) {
		return getReadSrc("long", "readLong", fieldCount);
	}

	public static String getReadDoubleSrc(int fieldCount) {
		return getReadSrc("double", "readDouble", fieldCount);
	}

	public static String getReadFloatSrc(int fieldCount) {
		return getReadSrc("float", "readFloat", fieldCount);
	}

	public static String getReadObjectSrc(int fieldCount) {
		return getReadSrc("java.lang.Object", "read", fieldCount);
	}

	/**
	 * Produces a switch on $1, the first parameter in Javassist syntax; for example, ("int",
	 * "readInt", 2) yields cases 0 and 1 returning this.c_0.readInt(this.row) and
	 * this.c_1.readInt(this.row), and any other index throws IllegalStateException.
	 */
	public static String getReadSrc(String returned, String methodName, int fieldCount) {
		StringBuilder sb = new StringBuilder();

		sb.append("public ").append(returned).append(" ").append(methodName).append("(int index) {\n");
		sb.append("  switch($1) {\n");
		for(int f = 0; f < fieldCount; f++)
		{
			sb.append("    case ").append(f).append(": return this.c_").append(f).append(".").append(methodName).append("(this.row);\n");
		}
		sb.append("    default: throw new java.lang.IllegalStateException(\"Trying to access illegal field index \" + $1);\n");
		sb.append("  }\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * The switch uses the parameter name column while the default branch uses $1; both denote the
	 * same parameter in Javassist source.
	 */
	public static String getGetChunkSrc(int fieldCount) {

		StringBuilder sb = new StringBuilder();

		// Build method body
		sb.append("public com.selsaren.column.IChunk getChunk(int column) {\n");
		sb.append("switch(column) {");
		for(int i =0; i < fieldCount; i++)
		{
			sb.append("case ").append(i).append(": return c_").append(i).append(";");
		}
		sb.append("    default: throw new java.lang.IllegalStateException(\"Trying to access illegal field index \" + $1);\n");
		sb.append("}");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * The cast chosen for each field here must match the field type picked in compileClass, or the
	 * generated assignment will not compile.
	 */
	public static String getSetChunksSrc(int[] types) {
		StringBuilder sb = new StringBuilder();
		// Build method body
		sb.append("public void setChunks(int base, com.selsaren.store.impl.AChunkSet chunks) {\n");



		// The base assignment is emitted inside this loop, once per field, so an empty types array
		// produces a method body that sets nothing.
		for (int f = 0; f < types.length; f++) {

			// base
			sb.append("this.base = $1;\n");


			int type = types[f];

			String fieldName = "c_" + f;

			// Each branch casts the chunk returned by getChunk(f) from the second parameter to the
			// field's declared type.
			if (Types.isDictionary(type)) {
				sb.append(fieldName).append("= (").append(IChunkInteger.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_BOOLEAN) {
				sb.append(fieldName).append("= (").append(BufferChunkBoolean.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_INT) {
				sb.append(fieldName).append("= (").append(IChunkInteger.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_LONG) {
				sb.append(fieldName).append("= (").append(BufferChunkLong.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_DOUBLE) {
				sb.append(fieldName).append("= (").append(BufferChunkDouble.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_FLOAT) {
				sb.append(fieldName).append("= (").append(BufferChunkFloat.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_OBJECT) {
				sb.append(fieldName).append("= (").append(ChunkObject.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			} else if (type == Types.TYPE_STRING) {
				sb.append(fieldName).append("= (").append(ChunkObject.class.getName()).append(") $2.getChunk(").append(f).append(");\n");
			}
			else {
				throw new IllegalArgumentException("The chunk reader compiler does not support type: " + Types.toString(type));
			}

		}

		sb.append("}");

		return sb.toString();
	}

}
