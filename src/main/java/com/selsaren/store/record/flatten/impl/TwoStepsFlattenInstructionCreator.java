package com.selsaren.store.record.flatten.impl;

import com.selsaren.store.query.ISelectedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

/**
 * InstructionCreator extension that splits the flatten instructions in two steps
 */
public class TwoStepsFlattenInstructionCreator extends FlattenInstructionCreator{
	/**
	 * The list of instructions to flatten the second set of fields
	 */
	protected final TIntList secondInstructions = new TIntArrayList();
	/**
	 * The fields that needs to be flatten before any other field.
	 */
	protected final TIntSet fieldsToFlattenFirst;

	
	/**
	 * The set is stored by reference, not copied, so later changes to it affect the instructions
	 * created after that point.
	 */
	public TwoStepsFlattenInstructionCreator(ISelectionTree tree, TIntSet fieldsToFlattenFirst){
		super(tree);
		this.fieldsToFlattenFirst =  fieldsToFlattenFirst;
	}
	
	/**
	 * @return the pair of instructions (fields to flatten first, other fields)
	 */
	public IPair<int[], int[]> getInstructionPair(){
		// Each call returns new arrays built from the two lists. The first array holds the steps
		// for the fields flattened first, the second holds all other steps.
		return new Pair<>(instructions.toArray(), secondInstructions.toArray());
	}
	
	@Override
	public int[] getInstructions() {
		// The instructions are split over two lists, so a single array would be incomplete.
		// Callers must use getInstructionPair.
		throw new UnsupportedOperationException("Use getInstructionPair method ");
	}
	
	@Override
	protected void createUseReferenceInstructions(ITreeStoreNode refrenceTargetNode, int referenceId) {
		// Each reference gets a use instruction in exactly one list and a move-forward in the
		// other. Both lists therefore walk the same references and stay aligned for the later
		// move-backs.
		if(shouldFlushReference(refrenceTargetNode)){
			instructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
			secondInstructions.add(InstructionCreator.createMoveForwardInstruction(referenceId));
		}else{
			secondInstructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
			instructions.add(InstructionCreator.createMoveForwardInstruction(referenceId));
		}
	}
	
	/**
	 * @param refrenceTargetNode the referenced node
	 * @return true iff the referenced node , at any depth , has a target field to flatten first
	 */
	protected boolean shouldFlushReference(ITreeStoreNode refrenceTargetNode){
		// Depth-first check that stops at the first node, this one or any descendant, that targets
		// a first-step field. A subtree with no such field returns false.
		ISelectedStore store = tree.get(refrenceTargetNode);
		for(int targetIndex :store.getTargetFields()){
			if(fieldsToFlattenFirst.contains(targetIndex)){
				return true;
			}
		}
		for(ITreeStoreNode child : tree.getChildren(refrenceTargetNode)){
			if(shouldFlushReference(child)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void createCopyInstructions(ITreeStoreNode key, ISelectedStore value) {
		TIntList first = new TIntArrayList();
		TIntList second = new TIntArrayList();
		int[] targets = value.getTargetFields();
		int[] srcs = value.getStoreFields();
		// srcs[i] is the source for targets[i], so the two arrays must have the same length.
		for(int i = 0;i<targets.length;i++){
			if(fieldsToFlattenFirst.contains(targets[i])){
				first.add(InstructionCreator.createCopyInstructionData(srcs[i], targets[i]));
			}else{
				second.add(InstructionCreator.createCopyInstructionData(srcs[i], targets[i]));
			}
		}
		// A copy header carrying the entry count precedes its entries. An empty group adds
		// nothing, so neither list gets a zero-length copy.
		if(!first.isEmpty()){
			instructions.add(InstructionCreator.createCopyInstruction(first.size()));
			instructions.addAll(first);
		}
		if(!second.isEmpty()){
			secondInstructions.add(InstructionCreator.createCopyInstruction(second.size()));
			secondInstructions.addAll(second);
		}
	}
	
	
	@Override
	protected void createMoveBackIntstruction(int nbrRef) {
		super.createMoveBackIntstruction(nbrRef);
		// The move-back goes into both lists because both received an instruction for every
		// reference.
		secondInstructions.add(InstructionCreator.createMoveBackInstruction(nbrRef));
	}
}
