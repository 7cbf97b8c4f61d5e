/*
 * Runs a collection of compiled partition operations against the node reached by following an int
 * path from each base partition. extractPartitionSelector combines the operations' partition
 * selectors, but only when the path is empty. planify first resolves each base partition along the
 * path to a target partition and an optional concrete reference. It then walks the operations in
 * order and hands the execution plan builder grouped content tasks and per-target reference tasks.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.AndPartitionSelector;
import com.selsaren.store.part.impl.SkipNonePartitionSelector;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.ICompiledReferenceOperation;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.util.IMultiMap;
import com.selsaren.util.impl.ArrayListMultiMap;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CompiledStoreSearch implements ICompiledOperation {
	
	protected final TIntList path;
	protected final ITreeStoreNode node;
	protected final Collection<ICompiledPartitionOperation> operations;
	
	public CompiledStoreSearch(
			TIntList path, 
			ITreeStoreNode node, 
			Collection<ICompiledPartitionOperation> operations) {
		this.path = path;
		this.node = node;
		this.operations = operations;
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning, IRecordFormat baseStoreFormat) {
		
		if(path.isEmpty() == false) {
			// only a search on the base store can select partitions
			return null;
		}
		
		List<IPartitionSelector> pss = new ArrayList<IPartitionSelector>(operations.size());
		
		for(ICompiledPartitionOperation operation : operations) {
		
			IPartitionSelector ps = operation.extractPartitionSelector(baseStorePartitioning, baseStoreFormat);
			if(ps != null)
				pss.add(ps);
		}
		
		// When no operation yields a selector, a SkipNonePartitionSelector is returned instead of
		// null, so a search with an empty path always produces a selector.
		if(pss.size() == 0) {
			return new SkipNonePartitionSelector();
		}
		
		// A single selector is returned as is; two or more are wrapped together in one
		// AndPartitionSelector.
		if(pss.size() == 1) {
			return pss.get(0);
		}
		
		return new AndPartitionSelector(pss);
	}
	
	@Override
	public void planify(IStorePartitionView[] basePartitions, IExecutionPlanBuilder executionPlan) {

		// Targets are resolved once per planify call. Each key is a target partition; its values
		// are the concrete references that led to it, or an empty list when the path produced
		// none.
		IMultiMap<IStorePartitionView, IConcreteReference> targetPair = this.getTargets(basePartitions);
		
		// consecutive content operations are grouped into a single task
		Collection<ICompiledPartitionContentOperation> contentOps = new ArrayList<>();
	
		int idx = 0;
		int size = operations.size();
		for(ICompiledPartitionOperation op : operations) {
		
			boolean isContentOp = op.isContentOperation();
			boolean isLastOp = (idx == size - 1);
			if(isContentOp) {
				contentOps.add((ICompiledPartitionContentOperation) op);
			}
			
			// A run of content operations is flushed when a reference operation arrives or the
			// last operation is reached. This happens before the reference operation's own tasks,
			// so order is kept. Example: [C1, C2, R, C3] gives a task with [C1, C2] per target,
			// then R's tasks, then a task with [C3].
			if((isContentOp == false || isLastOp) && !contentOps.isEmpty()) {
				for(IStorePartitionView target : targetPair.keySet()) {
					executionPlan.addContentTask(node, target, contentOps);
				}
				// A fresh list is allocated so the collection already passed to addContentTask is
				// not modified by later additions.
				contentOps = new ArrayList<ICompiledPartitionContentOperation>();
			}
			
			if(isContentOp == false) {
				
				// Every non-content operation is cast to a reference operation; any other kind
				// fails here with a ClassCastException.
				ICompiledReferenceOperation refOp = (ICompiledReferenceOperation) op;
				
				for(Map.Entry<IStorePartitionView, Collection<IConcreteReference>> e : targetPair.entrySet()) {
					
					// Owning operations get one task per target partition. Otherwise, each task
					// receives the references collected for that target, which may be an empty
					// list.
					if(refOp.isOwning()) {
						
						executionPlan.addOwnReferenceTask(node, e.getKey(), (ICompiledOwnReferenceOperation) op);
						
					} else {
						executionPlan.addIncomingReferenceTask(node, e.getValue(), (ICompiledIncomingReferenceOperation) op);
					}
				}
			}

			idx++;
		}
	}


	/**
	 * Each base partition is walked through every int of the path by a new PartitionPathParser, so
	 * traversal state never carries over between partitions. Partitions that resolve to the same
	 * target are grouped under one key. When no reference results, the target is still registered
	 * with an empty list.
	 */
	protected IMultiMap<IStorePartitionView, IConcreteReference> getTargets(
			IStorePartitionView[] basePartitions) {

		IMultiMap<IStorePartitionView, IConcreteReference> map = new ArrayListMultiMap<>();
		for(IStorePartitionView partition : basePartitions) {
			PartitionPathParser pf = new PartitionPathParser(partition);
			path.forEach(pf);
			IStorePartitionView target = pf.getCurrentPartition();
			IConcreteReference ref = pf.getLastConcreteReference();
			if(ref != null) {
				map.putValue(target, ref);
			} else {
				map.put(target, Collections.<IConcreteReference>emptyList());
			}
		}
		return map;
	}

	@Override
	public String toString() {
		return "CompiledStoreSearch [path=" + path + ", node=" + node
				+ ", operations=" + operations + ']';
	}
	
}
