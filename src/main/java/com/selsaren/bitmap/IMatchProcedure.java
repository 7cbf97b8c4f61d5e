package com.selsaren.bitmap;

/**
 * Returning false from match ends the traversal early; returning true moves to the next matching
 * position.
 */
public interface IMatchProcedure {

    /**
     * Call back for the {@code match procedure}.
     * 
     * @param position Bit position which matched the query.
     * @return true if we wish to continue the match procedure
     */
	public boolean match(long position);
}
