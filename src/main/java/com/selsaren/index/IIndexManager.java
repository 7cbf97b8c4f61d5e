/*
 * Index bank that must first be set up from the store and reference descriptions.
 */
package com.selsaren.index;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.Collection;

/**
 * Index manager
 */
public interface IIndexManager extends IIndexBank {
	public void setup(Collection<? extends IStoreDescription> stores, Collection<? extends IReferenceDescription> refs);
}
