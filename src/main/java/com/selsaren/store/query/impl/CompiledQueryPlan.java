/*
 * An ordered list of compiled operations that also carries the tree store node given to the
 * constructor, which getRootNode returns as stored.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledQueryPlan;
import com.selsaren.store.query.plan.ITreeStoreNode;

import java.util.LinkedList;

public class CompiledQueryPlan extends LinkedList<ICompiledOperation> implements ICompiledQueryPlan {

	private static final long serialVersionUID = -3959883294054309844L;

	@Override
	public ITreeStoreNode getRootNode() {
		return this.rootNode;
	}
	
	/**
	 * Final and assigned only in the constructor, which stores any value as given, including null.
	 */
	protected final ITreeStoreNode rootNode;
	
	public CompiledQueryPlan(ITreeStoreNode rootNode) {
		this.rootNode = rootNode;
	}

}
