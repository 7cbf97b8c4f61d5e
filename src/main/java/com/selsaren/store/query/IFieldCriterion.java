package com.selsaren.store.query;

/**
 * An IFieldCriterion represents a criterion in a query that operates by scanning over the entire set of values for a given field at query-time.
 *
 *
 */
public interface IFieldCriterion {

    /**
     * Given a set size, how many atomic scan operations are required to process the criterion with that set size
     *
     * @param setSize - the size of the set over which the scan is to run (e.g. the number of rows in a block of store rows that fails pre-filter matching)
     * @param queryContainsLongOperations - true if the entire query contains at-least 1 long operation (e.g. contains (LIKE, MATCHES, etc) or true otherwise
     * @return the cost of this operation
     */
    int getCost(int setSize, boolean queryContainsLongOperations);

    /**
     * @return true if the criterion can be grouped with other criteria to be used together in a Field Scan.
     */
    boolean canBeGrouped();

    /**
     * Indicates whether the criterion operation accepts a single operand (= / != / etc) or multiple operands ( IN / eIN / etc)
     *
     * @return true if the criterion operation accepts a single operand.
     */
    boolean acceptOneValue();

    /**
     * "Small" criterions are applied first
     *
     * Criterions are considered "Small" if the cost of running the criterion is the same for all value cardinalities. e.g. = / != would
     * be considered small as scanning using a single comparison operation is applicable for all value cardinalities (>=1); on the other hand
     * the cost of running a BETWEEN criterion is dependent on the cardinality of the values it is constrained by; having a large
     * number of value operands makes performing the scan of the store and running the between is costlier than just scanning the block).
     *
     * @return true if the criterion is small or false otherwise
     */
    boolean isSmall();

    /**
     * A criterion might operate on its own and also in conjunction with other criteria.
     *
     * @return true if the criterion can be evaluated by itself; false otherwise
     */
    boolean isStandalone();
}
