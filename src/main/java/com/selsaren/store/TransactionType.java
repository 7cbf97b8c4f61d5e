/*
 * Two transaction kinds, INITIAL and INCREMENTAL, with no other values.
 */
package com.selsaren.store;

public enum TransactionType {
	INITIAL,
	INCREMENTAL,
}
