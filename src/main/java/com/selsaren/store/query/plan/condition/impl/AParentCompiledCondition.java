package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;

/**
 * Convenience class for conditions that have children.
 *
 */
public abstract class AParentCompiledCondition implements ICompiledCondition {
	/**
	 * The conditions
	 */
	protected final ICompiledCondition[] children;

	/**
	 * Constructor.
	 *
	 * @param children The children conditions
	 */
	public AParentCompiledCondition(ICompiledCondition[] children) {
		this.children = children;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] params) {
		// A fresh instance tree is built per call, one child instance for each compiled child in
		// the same order, all with the same partition and parameters.
		ICompiledConditionInstance[] instanceChildren = new ICompiledConditionInstance[this.children.length];
		for (int i = 0; i < instanceChildren.length; i++) {
			instanceChildren[i] = this.children[i].createInstance(partitionId, params);
		}
		// Children are instantiated before the parent, so subclasses receive ready-made child
		// instances.
		return createThisInstance(instanceChildren);
	}

	/**
	 * Instantiates the current condition.
	 *
	 * @param children The children.
	 *
	 * @return The compiled instance.
	 */
	protected abstract ICompiledConditionInstance createThisInstance(ICompiledConditionInstance[] children);

}
