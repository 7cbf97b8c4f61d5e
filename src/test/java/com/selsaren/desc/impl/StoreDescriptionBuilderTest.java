/*
 * Tests store descriptions. The builder must keep fields in declaration order, with their types,
 * nullability and key, along with the partitioning, chunk size, properties and dictionary
 * optimization. It must also refuse a second field with the same name. The post-processors must
 * return a schema in which only the targeted stores and fields differ. Two helper descriptions, a
 * trade store that references a product store by name, feed both tests.
 */
package com.selsaren.desc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.store.ConfigurationException;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A store description is built by the builder DSL, then reshaped by the post-processors that the
 * schema applies before it creates the stores.
 */
public class StoreDescriptionBuilderTest {

	/**
	 * Trade store with an int key, a dictionarized string and a nullable double, plus a product
	 * field that the post-processor test links to Product by name.
	 */
	protected static IStoreDescription trades() {
		return new StoreDescriptionBuilder().withStoreName("Trade")
				.withField("id", "int").asKeyField()
				.withField("desk", "string").dictionarized()
				.withField("book", "string")
				.withNullableField("price", "double")
				.withField("product", "string")
				.withModuloPartitioning("id", 4)
				.withChunkSize(256)
				.withProperty("p", "v")
				.build();
	}

	/**
	 * Product store keyed by name, with two nullable fields, so that the non-null post-processor
	 * can be seen changing one and leaving the other.
	 */
	protected static IStoreDescription products() {
		return new StoreDescriptionBuilder().withStoreName("Product")
				.withField("name", "string").asKeyField()
				.withNullableField("price", "double")
				.withNullableField("label", "string")
				.build();
	}

	@Test
	public void testBuild() {
		final IStoreDescription store = trades();
		assertEquals("Trade", store.getName());
		assertEquals(Arrays.asList("id"), store.getKeyFields());
		final List<String> names = new ArrayList<>();
		for (IFieldDescription f : store.getFields()) {
			names.add(f.getName());
		}
		// Fields come back in the order they were declared.
		assertEquals(Arrays.asList("id", "desk", "book", "price", "product"), names);
		assertFalse(store.getField("id").isNullable());
		assertTrue(store.getField("price").isNullable());
		assertEquals("double", store.getField("price").getDataType());
		// The builder chain sets no storage type, so column storage is the expected default.
		assertEquals(IStoreDescription.StorageType.COLUMN.toString(), store.getStorageType());
		assertEquals(256, store.getChunkSize());
		assertEquals("v", store.getProperties().getProperty("p"));
		assertEquals(Arrays.asList("id"), store.getPartitioning().getPartitioningFields());
		// The dictionarized() call on desk is the only optimization declared, which is why exactly
		// one description is expected.
		final IOptimizationDescription optim = store.getOptimizationDescriptions().iterator().next();
		assertEquals(1, store.getOptimizationDescriptions().size());
		assertEquals(Arrays.asList("desk"), optim.getFieldsNames());
		assertEquals(IOptimizationDescription.Optimization.DICTIONARY, optim.getType());

		try {
			// The duplicate name is refused as soon as the second field is added, before build is
			// called.
			new StoreDescriptionBuilder().withStoreName("S").withField("a").withField("a", "int");
			fail("Two fields with one name");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}

	@Test
	public void testPostProcessors() {
		final IStoreDescription product = products();
		// Stores are read back below in the order given here, so index 1 is Product.
		final IDatastoreSchemaDescription schema = new DatastoreSchemaDescription(Arrays.asList(trades(), product),
				Collections.singletonList(new ReferenceDescription("Trade", "Product", "toProduct",
						Collections.singletonList(new Pair<>("product", "name")))));

		// A path follows the references: Trade/toProduct/price is the price of the product
		final IDatastoreSchemaDescription nonNull = new NonNullableFieldsPostProcessor(Arrays.asList("Trade/toProduct/price")).process(schema);
		final List<IStoreDescription> stores = new ArrayList<>(nonNull.getStoreDescriptions());
		// Trade has no targeted field and comes back as the same instance; in Product only price
		// changes, and the untouched name field is reused as it is.
		assertSame(schema.getStoreDescriptions().iterator().next(), stores.get(0));
		assertFalse(stores.get(1).getField("price").isNullable());
		assertTrue(stores.get(1).getField("label").isNullable());
		assertSame(product.getField("name"), stores.get(1).getField("name"));
		try {
			// A path through a reference that does not exist is a configuration error.
			new NonNullableFieldsPostProcessor(Arrays.asList("Trade/unknown/price")).process(schema);
			fail("Unknown reference");
		} catch (ConfigurationException expected) {
			// expected
		}

		// Non key strings without a single field optimization get dictionarized
		final IStoreDescription trade = new DictionarizeStringsPostProcessor().process(schema).getStoreDescriptions().iterator().next();
		final List<String> dictionarized = new ArrayList<>();
		for (IOptimizationDescription optim : trade.getOptimizationDescriptions()) {
			assertEquals(IOptimizationDescription.Optimization.DICTIONARY, optim.getType());
			dictionarized.addAll(optim.getFieldsNames());
		}
		// desk was already dictionarized and appears only once; the int key id and the double
		// price are left out.
		assertEquals(Arrays.asList("desk", "book", "product"), dictionarized);
		// Dictionarizing must keep the modulo partitioning on id.
		assertEquals(trades().getPartitioning().getPartitioningFields(), trade.getPartitioning().getPartitioningFields());

		// A partitioning post-processor built from a map applies it to each schema it processes
		final PartitioningPostProcessor partitioning = new PartitioningPostProcessor(Collections.singletonMap("Product", "hash4(name)"));
		// Processing twice checks that the mapping is applied on every call, not only the first;
		// the spec hash4(name) partitions Product on name.
		for (int run = 0; run < 2; run++) {
			final List<IStoreDescription> partitioned = new ArrayList<>(partitioning.process(schema).getStoreDescriptions());
			assertEquals(Arrays.asList("name"), partitioned.get(1).getPartitioning().getPartitioningFields());
		}
	}

}
