package com.selsaren.plan.impl;

import static org.junit.Assert.assertEquals;

import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.Types;
import com.selsaren.store.impl.MultiVersionStore;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.impl.DefaultDatastoreTransactionPublishingScheduler;
import com.selsaren.store.selection.impl.Selection;
import com.selsaren.store.selection.impl.SplittingCompositeSelectionListener;
import com.selsaren.util.impl.CompletionSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The content of a transaction on a store, as the publish operations of a transaction plan send it to a
 * continuous selection: the whole content for an initial transaction, the net changes for an incremental one.
 */
public class TransactionContentPublicationTest {

	/** Format of the records: a key and a quantity */
	protected static final RecordFormat FORMAT = new RecordFormat(new String[] { "id", "qty" }, Types.TYPE_INT_DIC, Types.TYPE_INT);

	/** The selection of the two fields of the store */
	protected static final Selection SELECTION = new Selection("trades", "qty", "id");

	/** Records the events of the selection 0 */
	protected static class Recorder extends SplittingCompositeSelectionListener {
		/**
		 * Synchronized, since the publisher calls back from pool threads.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		protected void recordAdded(int selectionId, int partitionId, IRecordReader record) {
			// The selection reads qty then id, so field 1 is the id and field 0 the quantity:
			// "added id=qty".
			events.add("added " + record.readInt(1) + "=" + record.readInt(0));
		}

		@Override
		protected void recordDeleted(int selectionId, int partitionId, IRecordReader record) {
			events.add("deleted " + record.readInt(1) + "=" + record.readInt(0));
		}

		@Override
		protected void recordUpdated(int selectionId, int partitionId, IRecordReader oldValue, IRecordReader newValue) {
			// Written as id=old quantity>new quantity.
			events.add("updated " + oldValue.readInt(1) + "=" + oldValue.readInt(0) + ">" + newValue.readInt(0));
		}

		List<String> sorted() {
			final List<String> sorted = new ArrayList<>(events);
			Collections.sort(sorted);
			return sorted;
		}
	}

	/** Flushes the transaction of the store, as the schema does before publishing */
	protected static void flush(IMultiVersionStore store) {
		final CompletionSync sync = new CompletionSync();
		store.getTransaction().flushStore(sync);
		sync.invoke();
	}

	protected static void commit(IMultiVersionStore store, long epoch) {
		final CompletionSync sync = new CompletionSync();
		store.asyncCommit(sync, new Epoch(epoch));
		sync.invoke();
	}

	/** Publishes the content to the listener with the default scheduler and waits for the end */
	protected static void publish(ITransactionContent content, ICompositeSelectionListener listener) {
		final CompletionSync sync = new CompletionSync();
		// One pending count for the submitted publisher, so invoke waits for it to complete.
		sync.addToPendingCount(1);
		QFSPools.commonPool().submit(new DefaultDatastoreTransactionPublishingScheduler()
				.createTransactionPublisher(sync, content, Collections.singletonList(listener)));
		sync.invoke();
	}

	@Test
	public void testInitialThenIncrementalContent() {
		// Field 0, the id, is the key: a record with the same id replaces the previous one.
		final MultiVersionStore store = new MultiVersionStore(0, new StoreFormat("trades", new int[] { 0 }, FORMAT));
		// Reader format in the selection's field order, qty then id.
		final IByteRecordFormat format = SchemaHelper.getFormat(store.getMetadata(), Arrays.asList("qty", "id"));

		// Initial transaction: the whole content, as the transaction leaves it
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(1, 10));
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(2, 20));
		// Replaces 1=10 in the same transaction, so the initial content only holds 1=11.
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(1, 11));
		flush(store);
		final Recorder initial = new Recorder();
		publish(new InitialTransactionContent(store, format, 0, SELECTION), initial);
		assertEquals(Arrays.asList("added 1=11", "added 2=20"), initial.sorted());
		commit(store, 1L);

		// Incremental transaction: the net change of each key since the last commit
		store.markInitialTransactionAsImpossible();
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(1, 12));
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(1, 13));
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(3, 30));
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(3, 31));
		store.getOrCreateTransaction().submitDeletion(FORMAT.newRecord(2, 0));
		store.getOrCreateTransaction().submitRecord(FORMAT.newRecord(4, 40));
		// Key 4 is added then deleted in the same transaction, so it shows no net change.
		store.getOrCreateTransaction().submitDeletion(FORMAT.newRecord(4, 0));
		flush(store);
		final Recorder incremental = new Recorder();
		publish(new IncrementalTransactionContent(store, format, 0, SELECTION), incremental);
		// Key 1 goes 11>12>13 as a single update from the committed 11; key 3 is added once with
		// its last 31. Deleting 2 reports the committed quantity 20, not the 0 of the deletion
		// record.
		assertEquals(Arrays.asList("added 3=31", "deleted 2=20", "updated 1=11>13"), incremental.sorted());
		commit(store, 2L);
	}

}
