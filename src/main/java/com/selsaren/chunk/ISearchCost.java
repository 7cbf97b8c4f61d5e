/*
 * Cost constants for searching: scans range from 10 for primitives to 1000000 for swapped objects,
 * and each swapped scan cost exceeds every in-memory scan and check cost declared here.
 */
package com.selsaren.chunk;

public interface ISearchCost {

	public static final int SEARCH_COST_REVERT = 1;
	public static final int SEARCH_COST_REVERT_MULTIPLE = 6;
	public static final int ALL_PARTITION_MATCH_COST = 20;
	public static final int SEARCH_COST_SCAN_PRIMITIVE = 10;
	public static final int SEARCH_COST_SCAN_OBJECT = 1000;
	public static final int SEARCH_COST_SCAN_CONDITION = 10000;
	public static final int SEARCH_COST_CHECK_CONDITION = 10000;
	public static final int SEARCH_COST_SCAN_SWAPPED_PRIMITIVE = 100000;
	public static final int SEARCH_COST_SCAN_SWAPPED_OBJECT = 1000000;
	public static final int SEARCH_EFFICIENCY_DEFAULT = 0;

}
