/*
 * Presents a record set view as a TIntList of its row numbers, supporting only size, isEmpty and
 * forEach. Every other list operation throws UnsupportedOperationException with the shared
 * message. forEach visits row numbers from 0 upward and skips rows the view reports as not
 * existing. size counts every row slot, so forEach can visit fewer values than size returns.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IRecordSetView;

import gnu.trove.TIntCollection;
import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.Random;

public class RecordSetRowList implements TIntList {
	protected static final String NOT_SUPPORTED_MSG = "This TIntList implementation is use-case specific and does not support this method.";
	/**
	 * Read on every call and never copied, so the list follows the view's current rows.
	 */
	protected final IRecordSetView records;

	public RecordSetRowList(IRecordSetView records) {
		this.records = records;
	}

	@Override
	public int size() {
		return records.size();
	}

	@Override
	public boolean isEmpty() {
		// Empty only when the view has no row slots; a view whose rows all fail exists still
		// reports non-empty.
		return size() == 0;
	}

	@Override
	public boolean forEach(TIntProcedure procedure) {
		// The bound is re-read each pass, so the walk uses the view's size as it stands at that
		// moment.
		for (int row = 0; row < records.size(); row++) {
			if (!records.exists(row)) {
				continue;
			}
			// A procedure returning false stops the walk and makes forEach return false; otherwise
			// it returns true after the last row. Example: size 4 with row 2 missing visits 0, 1
			// and 3.
			if (!procedure.execute(row)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public TIntIterator iterator() {
		// No iterator is available, so code must walk the rows with forEach instead.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		// Membership queries throw. To test for a row, walk forEach or call exists on the view
		// directly.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean containsAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean containsAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean addAll(Collection<? extends Integer> collection) {
		// Every mutator throws. The list only reads the view and never changes the record set.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean addAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean addAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean retainAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean retainAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean removeAll(TIntCollection collection) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean removeAll(int[] array) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int getNoEntryValue() {
		// Even the no-entry value is unavailable, so generic code that reads it from any TIntList
		// fails here.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean add(int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void add(int[] vals) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void add(int[] vals, int offset, int length) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void insert(int offset, int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void insert(int offset, int[] values) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void insert(int offset, int[] values, int valOffset, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int get(int offset) {
		// Positional access throws. Once rows are skipped, the i-th visited value is no longer row
		// i.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int set(int offset, int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void set(int offset, int[] values) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void set(int offset, int[] values, int valOffset, int length) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int replace(int offset, int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void clear() {
		// Clearing throws as well; removing rows has to go through the record set itself.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean remove(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int removeAt(int offset) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void remove(int offset, int length) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void transformValues(TIntFunction function) {
		// In-place transforms throw, since there is no backing array of values to rewrite.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void reverse() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void reverse(int from, int to) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void shuffle(Random rand) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public TIntList subList(int begin, int end) {
		// Sublists throw; restrict a walk by stopping forEach early instead.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray() {
		// Copying out throws. To get an array, collect the rows with forEach into a TIntArrayList.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int offset, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int[] dest) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int[] dest, int offset, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int[] toArray(int[] dest, int source_pos, int dest_pos, int len) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean forEachDescending(TIntProcedure procedure) {
		// Only the ascending walk of forEach exists.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void sort() {
		// forEach already yields rows in ascending order, yet sort still throws, so sorting code
		// must not be handed this type.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void sort(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void fill(int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public void fill(int fromIndex, int toIndex, int val) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int binarySearch(int value) {
		// Binary search throws, even though the visited rows are ascending.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int binarySearch(int value, int fromIndex, int toIndex) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int indexOf(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int indexOf(int offset, int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int lastIndexOf(int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int lastIndexOf(int offset, int value) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public boolean contains(int value) {
		// contains throws; a single row is tested through the view's exists.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public TIntList grep(TIntProcedure condition) {
		// Filtering into a new list throws. A TIntProcedure passed to forEach can select rows
		// instead.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public TIntList inverseGrep(TIntProcedure condition) {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int max() {
		// Aggregates throw. The largest visited row is the last one forEach reaches.
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int min() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

	@Override
	public int sum() {
		throw new UnsupportedOperationException(NOT_SUPPORTED_MSG);
	}

}
