package com.selsaren.bitmap;

/**
 * Returning false from valueDecoded ends the decode procedure early; returning true continues it.
 */
public interface IDecodeProcedure {

    /**
     * Call back for the {@code decode procedure}.
     * 
     * @param position Bit position which matched the query.
     * @return true if we wish to continue the decode procedure
     */
	public boolean valueDecoded(long position, int key);
}
