package com.selsaren.plan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaren.plan.IStorePartitionUpdate;

import gnu.trove.iterator.TIntIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The net impact of a partition transaction, as the partition transaction reports its changes (old row,
 * new row) and the incremental publication reads them.
 */
public class MergingStorePartitionUpdateTest {

	@Test
	public void testImpactThroughReferencesAndDeletedUpdates() {
		final MergingStorePartitionUpdate update = new MergingStorePartitionUpdate(null);
		update.recordAdded(12);
		// Arguments are old row then new row.
		update.recordUpdated(1, 15);
		// Committed row updated then deleted: deletion of the committed row
		update.recordUpdated(2, 16);
		// Deleting 16, the new row of the update 2>16, is reported as the deletion of the
		// committed row 2.
		update.recordDeleted(16);
		// Owner rows impacted through a reference: kept apart, unless already added or updated
		update.recordUpdated(3, 3);
		update.recordUpdated(12, 12);
		update.recordUpdated(15, 15);
		// An impacted row deleted afterwards is only deleted
		update.recordUpdated(4, 4);
		// Deleted after its impact, 4 is reported only as deleted.
		update.recordDeleted(4);

		assertEquals(Collections.singletonList("added 12"), events(update, "added"));
		assertEquals(listOf("deleted 2", "deleted 4"), events(update, "deleted"));
		assertEquals(listOf("updated 1>15", "updated 3>3"), events(update, "updated"));
		// 5 events: added 12, deleted 2, deleted 4, updated 1>15, updated 3>3.
		assertEquals(5, update.size());

		// The reader pairs the new rows with the old ones by iterating the keys and values of the updates
		final TIntIterator news = update.getUpdate().keySet().iterator();
		// Keys are the new rows and values the old ones; the reader walks both in step. Reference
		// impacts are kept apart in getUpdatedByTarget, so the first pair is 15 and 1.
		final TIntIterator olds = update.getUpdate().valueCollection().iterator();
		assertEquals(15, news.next());
		assertEquals(1, olds.next());
		assertTrue(update.getUpdatedByTarget().contains(3));
	}

	protected static List<String> listOf(String... values) {
		final List<String> list = new ArrayList<>();
		Collections.addAll(list, values);
		return list;
	}

	/** The events of the given kind the update reports, sorted, checking that it completes */
	protected static List<String> events(MergingStorePartitionUpdate update, String kind) {
		final List<String> events = new ArrayList<>();
		// An array so the anonymous procedure can set it.
		final boolean[] completed = new boolean[1];
		update.execute(new IStorePartitionUpdate.IProcedure() {

			@Override
			public void recordAdded(int newRow) {
				events.add("added " + newRow);
			}

			@Override
			public void recordDeleted(int oldRow) {
				events.add("deleted " + oldRow);
			}

			@Override
			public void recordUpdated(int oldRow, int newRow) {
				events.add("updated " + oldRow + ">" + newRow);
			}

			@Override
			public void complete() {
				completed[0] = true;
			}
		});
		assertTrue(completed[0]);
		final List<String> result = new ArrayList<>();
		for (String e : events) {
			if (e.startsWith(kind)) {
				result.add(e);
			}
		}
		// Sorted, since the order of execute is not checked.
		Collections.sort(result);
		return result;
	}

}
