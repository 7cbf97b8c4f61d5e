/*
 * Follows a list of reference indexes from a base store and records the name of each store
 * reached. storePath has one slot per index plus slot 0 for the base store, and computeStorePath
 * feeds each index to execute through forEach. currentStore and currentIndex carry over between
 * calls.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IMultiVersionStore;

import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

/**
 * Computes the names of the stores reached by following a path of reference indexes from a base store
 */
public class StorePathParser implements TIntProcedure {
  protected final TIntList path;
  protected final String[] storePath;
  protected IMultiVersionStore currentStore;
  protected int currentIndex;

  public StorePathParser(IMultiVersionStore baseStore, TIntList path) {
    super();
    this.path = path;
    this.storePath = new String[path.size() + 1];
    this.storePath[0] = baseStore.getMetadata().getName();
    this.currentIndex = 0;
    this.currentStore = baseStore;
  }

  @Override
  public boolean execute(int refIdx) {
    this.currentStore = this.currentStore.getReferences().get(refIdx).getTarget();
    // For the path [2, 0], slot 1 gets the target of reference 2 of the base store, and slot 2
    // gets the target of reference 0 of that store.
    this.storePath[++this.currentIndex] = this.currentStore.getMetadata().getName();
    // Returning true lets forEach go on to the next index.
    return true;
  }

  public String[] computeStorePath() {
    this.path.forEach(this);
    return this.storePath;
  }

}
