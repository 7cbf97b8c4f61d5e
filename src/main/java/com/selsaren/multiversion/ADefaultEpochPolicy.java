package com.selsaren.multiversion;

/**
 * Default epoch management policy implementation
 */
public abstract class ADefaultEpochPolicy implements IEpochManagementPolicy {

    /** Default interval between invocations, default is -1 (no invocation) */
	public static final long DEFAULT_INVOCATION_INTERVAL = -1;

    /** true to discard historic data marked for discard at each commit */
	public static final boolean DEFAULT_DISCARD_AT_COMMIT = false;

    /** true to discard historic data on Garbage collection events */
    public static final boolean DEFAULT_DISCARD_ON_GC = true;

    /** @see #getInvokeInterval() */
    protected long invokeInterval = DEFAULT_INVOCATION_INTERVAL;
    /** @see #discardAtCommit() */
    protected boolean discardAtCommit = DEFAULT_DISCARD_AT_COMMIT;
    /** @see #discardTriggeredByGc() */
    protected boolean discardTriggeredByGc = DEFAULT_DISCARD_ON_GC;

    /**
     * No periodic action by default.
     */
    @Override
    public void invoke(IEpochManager epochManager) {
        // Default does nothing
    }

    /**
     * A value of -1 means the policy is never invoked periodically; subclasses change it through
     * the protected field.
     */
    @Override
    public long getInvokeInterval() {
        // This is in milliseconds, and any value other than -1 makes the manager call invoke at
        // that interval.
        return invokeInterval;
    }

    /**
     * Off by default, so historic data marked for discard waits for a later trigger instead of
     * being dropped at each commit.
     */
    @Override
    public boolean discardAtCommit() {
        // This is read by the manager per commit; the field is not volatile, so set it before the
        // policy is shared.
        return discardAtCommit;
    }

    /**
     * On by default; a subclass that clears this flag defers discarding until release.
     */
    @Override
    public boolean discardTriggeredByGc() {
        // This only reports the flag; discarding itself is done by the epoch manager.
        return discardTriggeredByGc;
    }
}
