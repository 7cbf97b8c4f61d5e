package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;

/**
 * Base implementation of {@link ITransactionalBase} holding a pointer to the
 * oldest version.
 *
 * @param <V> the version type
 */
public class TransactionalBase<V extends IVersion> implements ITransactionalBase {

    /** Oldest version */
    protected volatile V oldestVersion;

    @Override
    @SuppressWarnings("unchecked")
    public void setOldestVersion(IVersion oldestVersion) {
        // The cast is unchecked; passing a version of another type fails only when
        // getOldestVersion is read as V.
        this.oldestVersion = (V) oldestVersion;
    }

    @Override
    public V getOldestVersion() {
        return oldestVersion;
    }

}
