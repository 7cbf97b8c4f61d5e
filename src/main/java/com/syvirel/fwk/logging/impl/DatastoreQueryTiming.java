package com.syvirel.fwk.logging.impl;

import com.syvirel.fwk.logging.IQueryTiming;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represent the timing of a condition query
 * 
 */
public class DatastoreQueryTiming implements IQueryTiming {

    /** Type String for queries */
    public static final String TYPE = "Datastore query execution";

    /** Epoch id identifying an epoch in transaction */
    public static final long IN_TRANSACTION_EPOCH_ID = -1;

    /** Type String for queries */
    protected String type;

    /** Log type of this object */
    public final String logType = "queryTiming";

    /** details of query */
    protected Map<String, Object> details = null;

    /** name of the target store */
    protected String storeName;

    /** selected fields */
    protected List<String> selectedFields;

    /** query condition */
    protected String condition;

    /** query limit */
    protected int resultLimit;

    /** compilation time */
    protected long compilationTime;

    /** execution time */
    protected long executionTime;

    /** Outer references are auto-detected */
    protected boolean autoDetectOuterReference;

    /** Outer references forced manually. */
    protected Map<String,Set<String>> forcedOuterReferences;

    /**
     * Execute the query on a current thread.
     */
    protected boolean onCurrentThread;

    /** Epoch id, -1 if in transaction */
    protected long epochId = IN_TRANSACTION_EPOCH_ID;

    /** Is firing a realtime change (ongoing update) notification */
    protected boolean isRealtime = false;

    /**
     * Constructor
     */
    public DatastoreQueryTiming() {
        // Only Object is extended, so this call has no effect; type is set right after so every
        // new timing reports TYPE until setType replaces it.
        super();
        this.type = TYPE;
    }

    /**
     * Returns the storeName.
     * 
     * @return the storeName
     */
    public String getStoreName() {
        return storeName;
    }

    /**
     * Sets the storeName.
     * 
     * @param storeName the storeName to set
     */
    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Returns the selectedFields.
     * 
     * @return the selectedFields
     */
    public List<String> getSelectedFields() {
        return selectedFields;
    }

    /**
     * Sets the selectedFields.
     * 
     * @param selectedFields the selectedFields to set
     */
    public void setSelectedFields(List<String> selectedFields) {
        // The list is kept by reference, so the caller must not mutate it after handing it over if
        // the logged fields have to match the query.
        this.selectedFields = selectedFields;
    }

    /**
     * Returns the condition.
     * 
     * @return the condition
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Sets the condition.
     * 
     * @param condition the condition to set
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Returns the resultLimit.
     * 
     * @return the resultLimit
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * Sets the resultLimit.
     * 
     * @param resultLimit the resultLimit to set
     */
    public void setResultLimit(int resultLimit) {
        // Not validated; zero or negative values are stored and reported exactly as passed.
        this.resultLimit = resultLimit;
    }

    /**
     * Returns the type.
     * 
     * @return the type.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type.
     * 
     * @param type the type to set.
     */
    public void setType(String type) {
        // Overrides the TYPE default from the constructor; passing null makes getType return null.
        this.type = type;
    }

    /**
     * Returns the log type related to this object.
     * 
     * @return the log type related to this object
     */
    public String getLogType() {
      return logType;
    }

    /**
     * @return the compilationTime
     */
    public long getCompilationTime() {
        return compilationTime;
    }

    /**
     * @param compilationTime the compilationTime to set
     */
    public void setCompilationTime(long compilationTime) {
        // The unit is not fixed here; it must match whatever executionTime uses so the two stay
        // comparable in logs.
        this.compilationTime = compilationTime;
    }

    /**
     * @return the executionTime
     */
    public long getExecutionTime() {
        return executionTime;
    }

    /**
     * @param executionTime the executionTime to set
     */
    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoDetectOuterReference() {
        return autoDetectOuterReference;
    }

    /**
     * Sets automatic outer reference detection flag
     *
     * @param autoDetectOuterReference
     *            If {@code true}, then the outer references will be detected
     *            automatically.
     */
    public void setAutoDetectOuterReference(boolean autoDetectOuterReference) {
        // Independent of forcedOuterReferences; both may be set at once and neither clears the
        // other.
        this.autoDetectOuterReference = autoDetectOuterReference;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Set<String>> getForcedOuterReferences() {
        return forcedOuterReferences;
    }

    /**
     * Sets the forced outer references.
     *
     * @param forcedOuterReferences the forced outer references
     */
    public void setForcedOuterReferences(Map<String, Set<String>> forcedOuterReferences) {
        // The map is stored as given, not copied, so later changes by the caller show through
        // getForcedOuterReferences; null is accepted and returned unchanged.
        this.forcedOuterReferences = forcedOuterReferences;
    }

    /**
     * Whether the query is executed on the current thread.
     */
    @Override
    public boolean isOnCurrentThread() {
        return onCurrentThread;
    }

    public void setOnCurrentThread(boolean onCurrentThread) {
        // Defaults to false until set.
        this.onCurrentThread = onCurrentThread;
    }

    /**
     * Sets an numerical identifier for the query associated to the epoch.
     *
     * @param epochId Identifier of the query associated to the epoch.
     */
    public void setEpochId(long epochId) {
        // No check is made here, so any value is kept, including IN_TRANSACTION_EPOCH_ID (-1),
        // which readers of getEpochId treat as "inside a transaction" rather than a real epoch.
        this.epochId = epochId;
    }

    @Override
    public long getEpochId() {
        // Stays -1 unless setEpochId is called, so a timing filled in without an epoch reads as
        // in-transaction.
        return epochId;
    }

    /**
     * Returns the realtime change (on going update) notification property.
     * 
     * @return the realtime change (on going update) notification property
     */
    @Override
    public boolean isRealtime() {
        return isRealtime;
    }

    /**
     * Sets the realtime change (on going update) notification property.
     * 
     * @param realtime the realtime change (on going update) notification property to set
     */
    public void setRealtime(final boolean realtime) {
        // Defaults to false, so only callers firing an ongoing-update notification need to set it.
        this.isRealtime = realtime;
    }

}
