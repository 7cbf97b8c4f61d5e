package com.selsaren.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static com.selsaren.condition.impl.BaseConditions.Greater;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.condition.ICondition;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepAllEpochPolicy;
import com.selsaren.multiversion.squash.ISquashableStoreVersion;
import com.selsaren.plan.impl.MergingStorePartitionUpdate;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.part.impl.SkipNonePartitionSelector;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.query.impl.CompiledQueryPlan;
import com.selsaren.store.query.impl.ConditionCursorFactory;
import com.selsaren.store.query.impl.ConditionParameterMapper;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.query.plan.impl.TreeStoreNode;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.UnknownKeyException;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.IPair;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Adds, removals and reverts run by the worker of a store partition, on the records and the key index
 * of a partition of a store built by {@link DatastoreSchemaFactory}.
 */
public class StorePartitionTest {

	/** Partition 0 of the store */
	protected IMultiVersionStorePartition partition;

	/** Dictionary of the key field */
	protected IWritableDictionary<Object> ids;

	/** Format of the records */
	protected IRecordFormat format;

	@Before
	public void createPartition() {
		createPartition(IStoreDescription.StorageType.COLUMN);
	}

	/**
	 * Builds the partition 0 of a store holding a key and a quantity.
	 *
	 * @param storage the storage of the records
	 */
	protected void createPartition(IStoreDescription.StorageType storage) {
		createPartition(storage, Chunks.DEFAULT_CHUNK_SIZE);
	}

	/**
	 * Builds the partition 0 of a store holding a key and a quantity.
	 *
	 * @param storage the storage of the records
	 * @param chunkSize the number of records of a chunk
	 */
	@SuppressWarnings("unchecked")
	protected void createPartition(IStoreDescription.StorageType storage, int chunkSize) {
		final DatastoreSchemaDescription description = new DatastoreSchemaDescription(
				Collections.singletonList(new StoreDescriptionBuilder().withStoreName("Trade")
						.withField("id", "int").asKeyField()
						.withField("qty", "int")
						.withStorage(storage)
						.withChunkSize(chunkSize)
						.build()),
				Collections.<IReferenceDescription> emptyList());
		final DatastoreSchemaFactory factory = new DatastoreSchemaFactory(description, new EpochManager(new KeepAllEpochPolicy()));
		final MultiVersionStore store = factory.storesByName.get("Trade");
		partition = store.getBase().getOrCreatePartition(0);
		ids = (IWritableDictionary<Object>) store.getDictionaryProvider().getDictionary(0);
		format = store.getMetadata().getStoreFormat().getRecordFormat();
	}

	/**
	 * @param id a key
	 * @param qty a quantity
	 * @return the record, its key dictionarized
	 */
	protected IRecordReader record(int id, int qty) {
		return format.newRecord(ids.map(id), qty);
	}

	/**
	 * @param version a partition version
	 * @param id a key
	 * @return the quantity of the record of the given key, null if there is none
	 */
	protected Integer readQty(IStorePartitionVersion version, int id) {
		final int row = rowOf(version, id);
		if (row == Integer.MAX_VALUE) {
			return null;
		}
		assertTrue(version.getRecords().exists(row));
		final IRecordReader record = version.getRecords().read(row);
		assertEquals(id, ids.read(record.readInt(0)));
		return record.readInt(1);
	}

	/**
	 * @param version a partition version
	 * @param id a key
	 * @return the row of the key in the key index of the version
	 */
	protected int rowOf(IStorePartitionVersion version, int id) {
		final int position = ids.getPosition(id);
		return position < 0 ? Integer.MAX_VALUE : version.getKeyIndex().getRow(new int[] { position });
	}

	/**
	 * @param version a partition version
	 * @return the number of records of the version
	 */
	protected static int count(IStorePartitionVersion version) {
		int count = 0;
		for (int row = 0; row < version.getRecords().size(); row++) {
			if (version.getRecords().exists(row)) {
				count++;
			}
		}
		return count;
	}

	/** Added records are indexed by key, a record with a known key replaces the previous one. */
	@Test
	public void testAddAndUpdate() {
		final IStorePartitionTransaction t = partition.getOrCreateTransaction();
		t.submitRecord(record(1, 10));
		t.submitRecord(record(2, 20));
		t.submitRecord(record(1, 11));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));

		assertEquals(2, count(v1));
		assertEquals(Integer.valueOf(11), readQty(v1, 1));
		assertEquals(Integer.valueOf(20), readQty(v1, 2));
		assertEquals(null, readQty(v1, 3));
	}

	/** Work flushed after the worker has drained its queue starts a new run of the worker. */
	@Test(timeout = 10000)
	public void testWorkAfterWorkerDone() {
		final StorePartitionTransaction t = (StorePartitionTransaction) partition.getOrCreateTransaction();
		t.submitRecord(record(1, 10));
		t.forceFlushPartition();
		t.submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));
		assertEquals(Integer.valueOf(20), readQty(v1, 2));
	}

	/**
	 * A removal by key deletes the record from the new version only; in an incremental transaction the
	 * worker records the removed, added and updated rows in the impact of the partition.
	 */
	@Test
	public void testRemoveAndImpact() {
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.getOrCreateTransaction().submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));
		final int row1 = rowOf(v1, 1);
		final int row2 = rowOf(v1, 2);

		partition.getStore().markInitialTransactionAsImpossible();
		final IStorePartitionTransaction t = partition.getOrCreateTransaction();
		t.submitDeletion(record(2, 0));
		t.submitRecord(record(3, 30));
		t.submitRecord(record(1, 11));
		final MergingStorePartitionUpdate impact = (MergingStorePartitionUpdate) t.getImpact();
		final IStorePartitionVersion v2 = partition.commit(new Epoch(2L));

		assertEquals(2, count(v2));
		assertEquals(null, readQty(v2, 2));
		assertEquals(Integer.valueOf(30), readQty(v2, 3));
		assertEquals(Integer.valueOf(11), readQty(v2, 1));
		// The previous version is unchanged
		assertEquals(2, count(v1));
		assertEquals(Integer.valueOf(20), readQty(v1, 2));
		assertEquals(null, readQty(v1, 3));

		assertEquals(new TIntHashSet(new int[] { row2 }), new TIntHashSet(impact.getRemoved()));
		assertEquals(new TIntHashSet(new int[] { rowOf(v2, 3) }), new TIntHashSet(impact.getAdded()));
		// Updates are kept from the new row to the replaced one
		assertEquals(row1, impact.getUpdate().get(rowOf(v2, 1)));
	}

	/** The removal of an unknown key fails the commit, by default. */
	@Test
	public void testRemoveUnknownKey() {
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.getOrCreateTransaction().submitDeletion(record(5, 0));
		try {
			partition.commit(new Epoch(1L));
			fail("The key 5 is unknown");
		} catch (UnknownKeyException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("id=5"));
		}
	}

	/** A revert undoes the adds, updates and removals made since the target version, in both storages. */
	@Test
	public void testRevertToVersion() {
		checkRevertToVersion();
		createPartition(IStoreDescription.StorageType.LINE);
		checkRevertToVersion();
	}

	/** Reverts the partition to its first version. */
	protected void checkRevertToVersion() {
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.getOrCreateTransaction().submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));

		final IStorePartitionTransaction t = partition.getOrCreateTransaction();
		t.submitDeletion(record(1, 0));
		t.submitRecord(record(2, 21));
		t.submitRecord(record(3, 30));
		partition.commit(new Epoch(2L));

		partition.getOrCreateTransaction().submitRevertToVersion(v1);
		final IStorePartitionVersion v3 = partition.commit(new Epoch(3L));

		assertEquals(2, count(v3));
		assertEquals(Integer.valueOf(10), readQty(v3, 1));
		assertEquals(Integer.valueOf(20), readQty(v3, 2));
		assertEquals(null, readQty(v3, 3));
	}

	/** A revert also undoes the adds that exactly fill the last chunk of the records. */
	@Test
	public void testRevertFillingTheLastChunk() {
		createPartition(IStoreDescription.StorageType.COLUMN, 2);
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.getOrCreateTransaction().submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));
		partition.getOrCreateTransaction().submitRecord(record(3, 30));
		partition.getOrCreateTransaction().submitRecord(record(4, 40));
		partition.commit(new Epoch(2L));

		partition.getOrCreateTransaction().submitRevertToVersion(v1);
		final IStorePartitionVersion v3 = partition.commit(new Epoch(3L));
		assertEquals(2, count(v3));
		assertEquals(null, readQty(v3, 3));
		assertEquals(null, readQty(v3, 4));
	}

	/** A rollback drops the records submitted in the transaction. */
	@Test
	public void testRollback() {
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.rollback();
		partition.getOrCreateTransaction().submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));
		assertEquals(1, count(v1));
		assertEquals(null, readQty(v1, 1));
		assertEquals(Integer.valueOf(20), readQty(v1, 2));
	}

	/** Rolling back the drop of a partition that no partition references restores it and the partition count. */
	@Test
	public void testRollbackDropPartition() {
		final StoreBase store = (StoreBase) partition.getStore().getBase();
		store.dropPartition(0, new TIntIntHashMap());
		assertEquals(0, store.getPartitionCount());
		store.rollbackDropOperation();
		assertSame(partition, store.getPartition(0));
		assertEquals(1, store.getPartitionCount());
	}

	/**
	 * Compiles a condition on the quantity, selecting the key and the quantity, as the query compiler
	 * does for a condition left to the cursor (no index and no datastore schema are needed).
	 *
	 * @param condition a condition on the field qty
	 * @return the compiled query
	 */
	protected ICompiledQuery query(ICondition condition) {
		final IStoreMetadata store = partition.getStore().getMetadata();
		final List<String> fields = Arrays.asList("id", "qty");
		final ConditionParameterMapper mapper = new ConditionParameterMapper(condition);
		final IRecordFormat format = SchemaHelper.getFormat(store, fields);
		final IPair<int[], int[]> instructions = FlattenInstructionCreator.createTwoStepsInstructions(store, fields, new TIntHashSet(new int[] { 1 }));
		final ConditionCursorFactory cursors = new ConditionCursorFactory(new String[] { "id", "qty" }, instructions.getLeft(), instructions.getRight(),
				format, format, mapper.getCompletedCondition(),
				ConditionCompiler.compile(mapper.getCompletedCondition(), Collections.singletonMap("qty", 1), format,
						Collections.<String, IDictionary<Object>> singletonMap("qty", null)).createInstance(-1, ICompiledQuery.WITHOUT_PARAMETER));
		return new CompiledQuery(new RecordQuery("Trade", condition, fields), new CompiledQueryPlan(new TreeStoreNode(0)), cursors,
				new SkipNonePartitionSelector(), mapper, new Records.DictionaryProviderFromArray(new IDictionary<?>[] { ids, null }));
	}

	/** A remove-where deletes the matching records, also those added before it in the transaction, and their keys. */
	@Test
	public void testRemoveWhere() {
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.getOrCreateTransaction().submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));

		partition.getOrCreateTransaction().submitRecord(record(3, 30));
		partition.getStore().getOrCreateTransaction().submitDeleteWhere(query(Greater("qty", 15)));
		final IStorePartitionVersion v2 = partition.commit(new Epoch(2L));

		assertEquals(1, count(v2));
		assertEquals(Integer.valueOf(10), readQty(v2, 1));
		assertEquals(null, readQty(v2, 2));
		assertEquals(null, readQty(v2, 3));
		assertEquals(Integer.valueOf(20), readQty(v1, 2));
	}

	/** An update-where rewrites the matching records of the partition, the others and the previous version stay. */
	@Test
	@SuppressWarnings("unchecked")
	public void testUpdateWhere() {
		partition.getOrCreateTransaction().submitRecord(record(1, 10));
		partition.getOrCreateTransaction().submitRecord(record(2, 20));
		final IStorePartitionVersion v1 = partition.commit(new Epoch(1L));

		final ITransactionManager.IUpdateWhereProcedure doubleQty = new ITransactionManager.IUpdateWhereProcedure() {
			private static final long serialVersionUID = 1L;

			@Override
			public void init(IRecordFormat recordFormat) {
			}

			@Override
			public void execute(IArrayReader reader, IArrayWriter writer) {
				writer.writeInt(1, 2 * reader.readInt(1));
			}
		};
		final UpdateWhereInfo info = new UpdateWhereInfo(query(Greater("qty", 15)), doubleQty,
				new IDictionary[] { ids, null }, new IWritableDictionary[] { ids, null }, 0, "", Arrays.asList("id", "qty"));
		partition.getStore().getOrCreateTransaction().submitUpdateWhere(info);
		final IStorePartitionVersion v2 = partition.commit(new Epoch(2L));

		assertEquals(2, count(v2));
		assertEquals(Integer.valueOf(10), readQty(v2, 1));
		assertEquals(Integer.valueOf(40), readQty(v2, 2));
		assertEquals(Integer.valueOf(20), readQty(v1, 2));

		// The single update that a runner hands to the delete and add of a row names the partition
		final StorePartitionUpdateWhereRunner runner = new StorePartitionUpdateWhereRunner((StorePartitionTransaction) partition.getOrCreateTransaction(),
				new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(info, 0, Integer.MAX_VALUE, null), null);
		assertSame(partition, runner.singleUpdate.getPartition());
	}

	@Test
	public void testPrintingAnUnknownStoreIsRefused() {
		final DatastoreSchemaVersion schema = new DatastoreSchemaVersion(new Epoch(1L), new ISquashableStoreVersion[0],
				new DatastoreSchemaMetadata(new DatastoreSchemaFormat(Collections.<StoreFormat> emptyList()), new int[0], new DirectedMultiGraph<>()), null, new DirectedMultiGraph<>(), null, null);
		try {
			SchemaPrinter.printStore(new DatastoreVersion(schema), "Trades", false, System.out);
			fail("There is no store Trades");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'Trades'"));
		}
	}

}
