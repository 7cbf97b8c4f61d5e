package com.selsaren.store.build.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.literal.ILiteralType;
import com.selsaren.multiversion.LicenseRuntimeException;

/**
 * The README's example: building a datastore from a schema description reaches the licence check,
 * which refuses.
 */
public class DatastoreBuilderTest {

	@Test
	public void testBuildIsRefusedByTheLicenceCheck() {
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
			assertTrue(e.getMessage(), e.getMessage() != null);
		}
	}

}
