package com.selsaren.vector.binding.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaren.heap.impl.HeapsTest;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The binding generator and the way its classes are found at run time.
 */
public class VectorBindingCompilerTest {

	/**
	 * The job: main writes a binding for each allowed pair of vector classes, and the sources it
	 * writes compile against the vector classes of the tree.
	 */
	@Test
	public void testGeneratedBindingsCompile() throws Exception {
		final List<JavaFileObject> sources = new ArrayList<>();
		// Every ordered pair is tried, a class with itself included.
		for (final Class<?> from : VectorBindingCompiler.vectorClasses) {
			for (final Class<?> to : VectorBindingCompiler.vectorClasses) {
				if (VectorBindingCompiler.isBindingAllowed(from, to)) {
					final VectorBindingCompiler compiler = new VectorBindingCompiler(from, to);
					final String name = compiler.getClassName();
					final String code = HeapsTest.source(compiler);
					// Each source is named after its class, because javac wants a public class in
					// a file of the same name.
					sources.add(new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
						@Override
						public CharSequence getCharContent(boolean ignoreEncodingErrors) {
							return code;
						}
					});
				}
			}
		}
		// 4 storages of each type: 16 x 16 pairs, of which the same-type and widening ones in each
		// family (double, float to double, float; long, int to long, int) are kept
		assertEquals(96, sources.size());

		final File out = Files.createTempDirectory("bindings").toFile();
		final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// The classes of the tree first, wherever the test runner put them
		final String classes = new File(ArrayLongVector.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		final String cp = classes + File.pathSeparator + System.getProperty("java.class.path");
		// -proc:none keeps annotation processors found on the class path from running on the
		// generated sources.
		final List<String> options = Arrays.asList("-nowarn", "-proc:none", "-d", out.getPath(), "-cp", cp);
		// call() is true only if every source compiled without errors.
		assertTrue(javac.getTask(null, null, null, options, null, sources).call());
	}

	@Test
	public void testCreatorFallsBackToTheGenericBinding() {
		final VectorBindingCreator creator = new VectorBindingCreator();
		// A generated pair gets its own binding class.
		assertTrue(creator.createBinding(ArrayIntegerVector.class, ArrayLongVector.class) instanceof ArrayIntegerToArrayLongVectorBinding);
		// Allowed but not generated in the tree
		assertSame(GenericVectorBinding.getInstance(), creator.createBinding(DirectFloatVectorBlock.class, ArrayDoubleVector.ArrayDoubleVectorBlock.class));
		// Not allowed: a narrowing copy
		assertSame(GenericVectorBinding.getInstance(), creator.createBinding(ArrayLongVector.class, ArrayIntegerVector.class));
	}

}
