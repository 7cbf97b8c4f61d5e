package com.selsaren.multiversion;

/**
 * Node information in the history tree.
 * @see IEpochHistory
 */
public interface IHistoryNode{

    /**
     * The epoch the node relates to.
     *
     * @return the epoch managed by the node
     */
    IEpoch getEpoch();

    /**
     * @return the branch associated to the node
     */
    String getBranch();

    /**
     * @return the parent of the epoch branch
     */
    String getParentBranch();

    /**
     * @return true if the node has been released, false otherwise
     */
    boolean isReleased();

    /**
     * @return the release timestamp of the node
     */
    long getReleaseTimestamp();
}
