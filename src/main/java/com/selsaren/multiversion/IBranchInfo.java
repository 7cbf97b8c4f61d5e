/*
 * Read-only view of one branch, as returned by the epoch history's getBranches.
 */
package com.selsaren.multiversion;

public interface IBranchInfo {

    String getName();

    long getForkPoint();

    String getParentBranch();

    long getStart();

    long getEnd();

    long getHead();

}
