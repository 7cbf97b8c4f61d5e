package com.selsaren.index.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.store.impl.DictionaryManager;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * The index manager derives, from the store and reference descriptions, the key index of each
 * store, the primary indexes that references target and the secondary indexes.
 */
public class IndexManagerTest {

	@Test
	public void testIndexesOfSchema() {
		final IStoreDescription trades = new StoreDescriptionBuilder().withStoreName("Trade")
				.withField("id", "int").asKeyField()
				.withField("book", "string").indexed()
				.withField("product", "string")
				.withField("desk", "string")
				.withIndexOn("desk", "book")
				.build();
		final IStoreDescription products = new StoreDescriptionBuilder().withStoreName("Product")
				.withField("name", "string").asKeyField()
				.withField("label", "string")
				.build();
		final IStoreDescription prices = new StoreDescriptionBuilder().withStoreName("Price")
				.withField("label", "string")
				.withField("value", "double")
				.withoutKey()
				.build();
		final List<IStoreDescription> stores = Arrays.asList(trades, products, prices);
		// The trailing false marks toPrice as not indexed; toProduct, without it, is indexed.
		final List<IReferenceDescription> references = Arrays.asList(
				new ReferenceDescription("Trade", "Product", "toProduct", Collections.singletonList(new Pair<>("product", "name"))),
				new ReferenceDescription("Product", "Price", "toPrice", Collections.singletonList(new Pair<>("label", "label")), false));

		final DictionaryManager dictionaries = new DictionaryManager(new DictionaryFactory());
		// IndexManager reads the dictionary manager, which is set up first from the same
		// descriptions.
		dictionaries.setup(stores, references);
		final IndexManager indexes = new IndexManager(dictionaries);
		indexes.setup(stores, references);

		// The key index serves the references that target the key
		assertEquals(new HashSet<>(Arrays.asList(new TIntArrayList(new int[] { 0 }))), indexes.getPrimaryIndexes("Product").keySet());
		// The key index is the same object as the primary index on Product's key field name at
		// position 0; it is not built twice.
		assertSame(indexes.getKeyIndex("Product"), indexes.getPrimaryIndexes("Product").get(new TIntArrayList(new int[] { 0 })));
		// A store without key has no key index, but the target fields of a reference get one
		assertEquals(null, indexes.getKeyIndex("Price"));
		// Price has no key, but label, at position 0, is the target of toPrice and so gets a
		// primary index.
		assertEquals(new HashSet<>(Arrays.asList(new TIntArrayList(new int[] { 0 }))), indexes.getPrimaryIndexes("Price").keySet());
		// An indexed reference and the indexed fields get secondary indexes on the owner
		assertEquals(new HashSet<>(Arrays.asList(new TIntArrayList(new int[] { 2 }), new TIntArrayList(new int[] { 1 }), new TIntArrayList(new int[] { 3, 1 }))),
				indexes.getSecondaryIndexes("Trade").keySet());
		// A reference that is not indexed adds nothing to its owner
		assertEquals(0, indexes.getSecondaryIndexes("Product").size());
	}

}
