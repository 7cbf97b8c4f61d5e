/*
 * Describes a partial ordering of child indices as two arrays, those placed before and those
 * placed after, and grows it without changing the receiver. Each insert builds a new instance that
 * shares the untouched array. insertBefore gives one result, while insertAfter gives one candidate
 * for every slot in the after array. The factories build the three starting shapes with zero or
 * one child.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.plan.IStoreQueryPlanToBe;

import java.util.ArrayList;
import java.util.Collection;

public class QueryPlanToBe implements IStoreQueryPlanToBe {

	/** Children placed before this */
	protected final int[] childBefore;
	/** Children placed after this */
	protected final int[] childAfter;

	public QueryPlanToBe(int[] childBefore, int[] childAfter) {
		this.childBefore = childBefore;
		this.childAfter = childAfter;
	}

	public static QueryPlanToBe firstChildBefore() {
		return new QueryPlanToBe(new int[] {0}, new int[] {});
	}

	public static QueryPlanToBe firstChildAfter() {
		return new QueryPlanToBe(new int[] {}, new int[] {0});
	}

	public static QueryPlanToBe noChild() {
		return new QueryPlanToBe(new int[] {}, new int[] {});
	}

	@Override
	public Collection<IStoreQueryPlanToBe> insertAfter(int newChild) {
		// One candidate plan per possible insertion position among the children after
		Collection<IStoreQueryPlanToBe> result = new ArrayList<>(childAfter.length + 1);
		for (int i = 0; i < childAfter.length + 1; i++) {
			result.add(new QueryPlanToBe(childBefore,  insert(childAfter, i, newChild)));
		}
		return result;
	}

	/**
	 * Returns a new array one longer, with val at pos and the tail shifted right. pos must lie
	 * between 0 and into.length. Example: into {4,7}, pos 1, val 9 gives {4,9,7}.
	 */
	protected int[] insert(int[] into, int pos, int val) {
		int[] result = new int[into.length + 1];
		System.arraycopy(into, 0, result, 0, pos);
		System.arraycopy(into, pos, result, pos + 1, into.length - pos);
		result[pos] = val;
		return result;
	}

	@Override
	public IStoreQueryPlanToBe insertBefore(int newChild) {
		// Always prepends, so the child inserted last comes first in the before array.
		return new QueryPlanToBe(insert(childBefore, 0, newChild), childAfter);
	}

	@Override
	public int[] getBefore() {
		// Returns the internal array, which may be shared with derived plans, so changing it
		// affects them too.
		return childBefore;
	}

	@Override
	public int[] getAfter() {
		return childAfter;
	}
}
