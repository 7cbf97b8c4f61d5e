package com.selsaren.index;

import com.selsaren.multiversion.ITransaction;

/**
 * Interface of both readable and writable index
 */
public interface IIndexTransaction extends IWritableIndex, IIndex, ITransaction {

}
