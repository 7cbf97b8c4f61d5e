package com.selsaren.chunk.impl;

import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.buffer.impl.BufferChunkDouble;
import com.selsaren.chunk.direct.impl.DirectChunkDouble;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.fwk.QuartetRuntimeException;

import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

/**
 * Class that generate a mapping from an IChunk to another IChunk.
 * For efficiency, the mapping engine is compiled rather than interpreted.
 *
 */
public class ChunkBindingCompiler {

	/** Maps Chunk classes to integers */
	protected static final Dictionary<CompilationKey> DIC = new Dictionary<>();

	/** Mapping (from,to)->(constructor of the compiled IChunkBinding), indexed by their mapping in the dictionary above. */
	@SuppressWarnings("unchecked")
	protected static Constructor<? extends IChunkBinding>[] CACHE = new Constructor[8];

	/**
	 * Construct a binding between the given source and target chunks. If such a mapping already
	 * exists, it is reused.
	 * @param from - Source chunk
	 * @param to - Target chunk
	 * @return a #IChunkBinding that transfers values from <code>from</code> to <code>to</code>
	 */
	public static IChunkBinding getBinding(IChunk<?> from, IChunk<?> to) {
		// Keys compare by class identity, so chunks of the same pair of runtime classes share one
		// compiled binding whatever their contents.
		final CompilationKey key = new CompilationKey(from.getClass(), to.getClass());

		// The lookup runs unlocked; only an unmapped key takes the lock to be added.
		int compilationKey = DIC.getPosition(key);

		// Map the class to a unique integer ID
		if (compilationKey < 0) {
			// Two threads may both see a miss here; mapping the same key twice under the lock must
			// give one position for both.
			synchronized (DIC) {
				compilationKey = DIC.map(key);
			}
		}

		// Make sure our array supports such a compilation key
		if (compilationKey >= CACHE.length) {
			// Checked again under the lock so two threads racing past the first test double the
			// array only once.
			synchronized (ChunkBindingCompiler.class) {
				if (compilationKey >= CACHE.length) {
					// Grow the array to support larger compilation keys
					CACHE = Arrays.copyOf(CACHE, CACHE.length << 1);
				}
			}
		}

		Constructor<? extends IChunkBinding> compiled = CACHE[compilationKey];
		if (compiled == null) {
			final String className;
			final Class<? extends IChunkBinding> compiledClass;
			// Double-checked: the second read under the lock keeps a pair from being compiled
			// twice, which would also define the same class name twice.
			synchronized (ChunkBindingCompiler.class) {
				compiled = CACHE[compilationKey];
				if (compiled == null) {
					// Compile the source and target
					className = getClassName(from, to);
					compiledClass = compile(className, from, to);
					try {
						// The generated constructor takes the exact runtime classes, so it is
						// looked up with them rather than with IChunk.
						compiled = compiledClass.getConstructor(from.getClass(), to.getClass());
					} catch (Exception e) {
						throw new QuartetRuntimeException("Could not instantiate aggregation binding for " + key, e);
					}
					CACHE[compilationKey] = compiled;
				}
			}
		}

		try {
			// Each call returns a new binding instance; only the constructor is cached.
			return compiled.newInstance(from, to);
		} catch (Exception e) {
			throw new QuartetRuntimeException("Could not instantiate aggregation binding for " + key, e);
		}
	}

	protected static String getClassName(IChunk<?> from, IChunk<?> to) {
		// The name is built from simple names only, so two chunk classes with the same simple name
		// in different packages would map to the same generated class name.
		return ChunkBindingCompiler.class.getPackage().getName() + ".CompiledChunkBindind_" + from.getClass().getSimpleName() + "_" + to.getClass().getSimpleName();
	}

	/**
	 * Javassist-based compiler
	 * @param className - Name of the class to compile
	 * @param from - Source of the mapping
	 * @param to - Target of the mapping
	 * @return a compiled implementation of #IChunkBinding for the given <code>from</code>/<code>to</code> relationship.
	 */
	@SuppressWarnings("unchecked")
	protected static Class<? extends IChunkBinding> compile(String className, IChunk<?> from, IChunk<?> to) {
		try {
			final ClassPool classPool = ClassPool.getDefault();
			final CtClass intf = classPool.get(IChunkBinding.class.getName());

			// A class of this name can be made once per pool; getBinding compiles each key at most
			// once so this is not repeated.
			final CtClass cls = classPool.makeClass(className);
			cls.addInterface(intf);

			//Fields
			final CtClass fromClass = classPool.get(from.getClass().getName());
			final CtClass toClass = classPool.get(to.getClass().getName());
			final CtField fromField = new CtField(fromClass, "from", cls);
			final CtField toField = new CtField(toClass, "to", cls);
			cls.addField(fromField);
			cls.addField(toField);

			// Constructor
			final CtConstructor ctConstructor = CtNewConstructor.make(new CtClass[] { fromClass, toClass }, new CtClass[] {}, getConstructorSrc(className, from.getClass(), to.getClass()), cls);
			cls.addConstructor(ctConstructor);

			// Copy method
			final String type = getBindingType(from, to);
			cls.addMethod(CtNewMethod.make(getCopySrc(from, to, type), cls));
			// Transfer method
			cls.addMethod(CtNewMethod.make(getTransferSrc(from, to, type), cls));
			// Transfer method
			cls.addMethod(CtNewMethod.make(getTransferContiguouslySrc(from, to, type), cls));

			final ProtectionDomain protectionDomain = ChunkBindingCompiler.class.getProtectionDomain();
			final ClassLoader contextClassLoader = ChunkBindingCompiler.class.getClassLoader();
			// Defined in this class's loader and protection domain so the generated code can see
			// the chunk classes and the package.
			final Class<? extends IChunkBinding> javaClass = (Class<? extends IChunkBinding>) cls.toClass(contextClassLoader, protectionDomain);

			return javaClass;
		} catch (Exception e) {
			throw new QuartetRuntimeException("Could not compile class.", e);
		}
	}

	/**
	 *
	 * @param from - Source chunk
	 * @param to - destination chunk
	 * @return The 'type name' of the binding, as used to generate accessor method name. If the name is empty, this means generic (read/writeObject) methods are used.
	 */
	protected static String getBindingType(IChunk<?> from, IChunk<?> to) {
		// A dictionary chunk is written through its int codes, so it binds as "Int" like any
		// integer chunk.
		if (to instanceof IChunkInteger || to instanceof ChunkDictionary) {
			return "Int";
		} else if (to instanceof IChunkLong) {
			return "Long";
		} else if (to instanceof IChunkDouble) {
			return "Double";
		} else if (to instanceof IChunkFloat) {
			return "Float";
		} else if (to instanceof IChunkBoolean) {
			return "Boolean";
		} else {
			// Generic object
			return "";
		}

	}

	/**
	 *
	 * @param from - Source chunk
	 * @param to - destination chunk
	 * @return an exception indicating an unsupported binding exists between the given source and destination chunks
	 */
	protected static QuartetRuntimeException unsupportedBinding(IChunk<?> from, IChunk<?> to) {
		return new QuartetRuntimeException("The binding between " + from + " and " + to + " is not supported.");
	}

	/**
	 *
	 * @param className - Name of the class being compiled
	 * @param from - Source of the mapping
	 * @param to - Target of the mapping
	 * @return Code of the constructor calling the super constructor and initializing the fields
	 */
	protected static String getConstructorSrc(String className, Class<?> from, Class<?> to) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		// Javassist substitutes the constructor arguments for $1 and $2.
		sb.append("super();");
		sb.append("this.from = $1;\n");
		sb.append("this.to = $2;\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 *
	 * @param from - Source chunk
	 * @param to - destination chunk
	 * @param bindingType -  The 'type name' of the binding, as used to generate accessor method name.
	 * @return Implementation of the copy method
	 */
	public static String getCopySrc(IChunk<?> from, IChunk<?> to, String bindingType) {
		StringBuilder sb = new StringBuilder();
		sb.append("public void copy(int fromPos, int toPos, int length) {\n");
		sb.append("\tfor(int i = 0; i < length; i++) {\n");
		// Copy the content through the typed accessors
		sb.append("\t\tto.write").append(bindingType).append("(toPos + i, from.read").append(bindingType).append("(fromPos + i));\n");
		sb.append("\t}\n");

		// The null pass runs after the value pass so the written null is the final value; in the
		// generic case read/write already keep nulls.
		if (from instanceof IArrayNullable && !bindingType.isEmpty()) {
			// Typed accessors cannot carry nulls: write them back from the nullable source
			sb.append("\tfor(int i = 0; i < length; i++) {\n");
			sb.append("\t\tif(from.isNull(fromPos + i)) to.write(toPos + i, null);\n");
			sb.append("\t}\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 *
	 * @param from - Source chunk
	 * @param to - destination chunk
	 * @param bindingType -  The 'type name' of the binding, as used to generate accessor method name.
	 * @return Implementation of the transfer method
	 */
	public static String getTransferSrc(IChunk<?> from, IChunk<?> to, String bindingType) {
		StringBuilder sb = new StringBuilder();
		sb.append("public void transfer(int[] mapping, int length) {\n");
		// mapping holds pairs: entries 2i and 2i+1 are the source and target rows, so it needs at
		// least 2 * length entries.
		sb.append("\tfor (int i = 0, j = 0; i < length; ++i) {\n");
		sb.append("\t\tfinal int fromPos = mapping[j++];\n");
		sb.append("\t\tfinal int toPos = mapping[j++];\n");
		// Copy the content through the typed accessors
		sb.append("\t\tto.write").append(bindingType).append("(toPos, from.read").append(bindingType).append("(fromPos));\n");
		sb.append("\t}\n");

		if (from instanceof IArrayNullable && !bindingType.isEmpty()) {
			// Typed accessors cannot carry nulls: write them back from the nullable source
			sb.append("\tfor (int i = 0, j = 0; i < length; ++i) {\n");
			sb.append("\t\tfinal int fromPos = mapping[j++];\n");
			sb.append("\t\tfinal int toPos = mapping[j++];\n");
			sb.append("\t\tif(from.isNull(fromPos)) to.write(toPos, null);\n");
			sb.append("\t}\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 *
	 * @param from - Source chunk
	 * @param to - destination chunk
	 * @param bindingType -  The 'type name' of the binding, as used to generate accessor method name.
	 * @return Implementation of the transferContiguously method
	 */
	public static String getTransferContiguouslySrc(IChunk<?> from, IChunk<?> to, String bindingType) {
		StringBuilder sb = new StringBuilder();
		sb.append("public void transferContiguously(int[] fromRows, int length) {\n");
		sb.append("\tfor(int i = 0; i < length; i++) {\n");
		// Copy the content through the typed accessors
		sb.append("\t\tto.write").append(bindingType).append("(i, from.read").append(bindingType).append("(fromRows[i]));");
		sb.append("\t}\n");

		if (from instanceof IArrayNullable && !bindingType.isEmpty()) {
			// Typed accessors cannot carry nulls: write them back from the nullable source
			sb.append("\tfor(int i = 0; i < length; i++) {\n");
			sb.append("\t\tif(from.isNull(fromRows[i])) to.write(i, null);\n");
			sb.append("\t}\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * Pair of classes  a given IChunkBinding is compiled for.
	 */
	protected static class CompilationKey {
		protected final Class<?> from;
		protected final Class<?> to;

		protected CompilationKey(Class<?> from, Class<?> to) {
			super();
			this.from = from;
			this.to = to;
		}

		@Override
		public int hashCode() {
			// Combines both classes so that A -> B and B -> A give different hashes.
			return this.from.hashCode() + 31 * this.to.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			if (other == null) {
				return false;
			}

			// Exact class match so a subclass key is never equal to this one.
			if (other.getClass() != getClass()) {
				return false;
			}

			final CompilationKey key = (CompilationKey) other;
			return this.from == key.from && this.to == key.to;
		}

		@Override
		public String toString() {
			return from.getSimpleName() + " -> " + to.getSimpleName();
		}
	}

	/**
	 * Quick ad-hoc test
	 * @param args - Command line arguments, ignored by the method
	 */
	public static void main(String[] args) {
		IChunk<?> from = new DirectChunkDouble(100, Chunks.allocator().getNativeMemoryAllocator());
		IChunk<?> to = new BufferChunkDouble(100, DirectBufferAllocator.allocator());

		IChunkBinding binding = getBinding(from, to);
		System.out.println(binding);
	}

}
