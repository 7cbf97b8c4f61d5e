/*
 * Checks the end of the datastore builder's chain. A build with a valid one-store schema reaches
 * the licence check and fails with LicenseRuntimeException. A second build on the same builder is
 * refused with QuartetRuntimeException and leaves the log folder alone. A builder with a log
 * configuration clones into another logged builder.
 */
package com.selsaren.store.build.impl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.literal.ILiteralType;
import com.selsaren.multiversion.LicenseRuntimeException;
import com.selsaren.store.build.IDatastoreBuilder.IBuildableDatastoreWithLog;
import com.selsaren.store.build.IDatastoreBuilder.IBuildableReadableDatastore;
import com.selsaren.store.log.impl.LogConfiguration;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * The README's example: building a datastore from a schema description reaches the licence check,
 * which refuses.
 */
public class DatastoreBuilderTest {

	@Test
	public void testBuildIsRefusedByTheLicenceCheck() {
		// One store, "Trades", with an int key field id and a double field qty.
		final IStoreDescription store = new StoreDescriptionBuilder().withStoreName("Trades")
				.withField("id", ILiteralType.INT).asKeyField()
				.withField("qty", ILiteralType.DOUBLE)
				.build();
		try {
			new DatastoreBuilder()
					.setSchemaDescription(new DatastoreSchemaDescription(Collections.singletonList(store), Collections.emptyList()))
					.build();
			fail("the licence check must refuse");
		} catch (LicenseRuntimeException e) {
			// Only requires that the refusal carries a message.
			assertTrue(e.getMessage(), e.getMessage() != null);
		}
	}

	/** A second build of a logged builder is refused before it touches the log of the first one. */
	@Test
	public void testSecondBuildKeepsTheLog() throws Exception {
		// The log configuration points at this temporary folder.
		final Path folder = Files.createTempDirectory("log");
		final IBuildableDatastoreWithLog builder = new DatastoreBuilder()
				.setSchemaDescription(new DatastoreSchemaDescription(Collections.singletonList(new StoreDescriptionBuilder()
						.withStoreName("Trades").withField("id", ILiteralType.INT).asKeyField().build()), Collections.emptyList()))
				.setLogConfiguration(new LogConfiguration(folder.toString()));
		try {
			// This build fails, but it still marks the builder as used.
			builder.build();
			fail("the licence check must refuse");
		} catch (LicenseRuntimeException e) {
			// the builder is used
		}
		// A log file created between the builds; it must still be there after the second build.
		final Path log = Files.createFile(folder.resolve("log.00000.log"));
		try {
			builder.build();
			fail("a builder builds once");
		} catch (QuartetRuntimeException e) {
			// The file still exists, so the refusal came before any handling of the log.
			assertTrue(Files.exists(log));
		} finally {
			// Files.delete only removes an empty folder, so the log file goes first.
			Files.deleteIfExists(log);
			Files.delete(folder);
		}
	}

	/** A logged builder clones into another logged builder. */
	@Test
	public void testCloneOfALoggedBuilder() {
		final IBuildableDatastoreWithLog builder = new DatastoreBuilder()
				.setSchemaDescription(new DatastoreSchemaDescription(Collections.emptyList(), Collections.emptyList()))
				.setLogConfiguration(new LogConfiguration("log"));
		// clone is typed as IBuildableReadableDatastore; the runtime type is checked next.
		final IBuildableReadableDatastore clone = builder.clone();
		assertTrue(clone instanceof IBuildableDatastoreWithLog);
		// The clone is a new object, not the builder itself.
		assertNotSame(builder, clone);
	}

}
