package com.selsaren.store.record.flatten.impl;

import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.ITree;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.Tree;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.ISelectedStore;
import com.selsaren.store.query.impl.SelectedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.impl.TreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This class creates the flatten instructions from a {@link IStoreMetadata}.
 * <p>
 * Flatten instructions are then used to perform record flattening of a given store. They are associated to a given store.
 * <p>
 * Instructions are essentially a set of directions similar to 'references'. Those directions will be used to flatten data of each column of
 * a given store (which is the base one) with columns from other stores (all stores that can be traversed from references of the base one).
 * <p>
 * Each instruction created will then be used by RecordFlattener to fetch the correct data from other stores.
 * <p>
 * Example: store A has stores B, C, D. Columns used to create the flattened store that corresponds to this store are col1 from B and col2 from C.
 * As D data is not used from A we won't create data to retrieve its data for flattening.<p/>
 * <p>
 *	Each instruction created will be composed of a code and arguments. Code can be:
 *	<ul>
 *	<li> {@link com.selsaren.store.record.flatten.IRecordFlattener#INSTRUCTION_MOVE_BACK}</li>
 *	<li> {@link com.selsaren.store.record.flatten.IRecordFlattener#INSTRUCTION_USE_REFERENCE}</li>
 *	<li> {@link com.selsaren.store.record.flatten.IRecordFlattener#INSTRUCTION_COPY}</li>
 *	</ul>
 *</p>
 *
 *<p> A {@link com.selsaren.store.record.flatten.IRecordFlattener} will then use the different instructions and apply them on given records.
 */

public class FlattenInstructionCreator implements IDirectedGraphVisitor<ITreeStoreNode, ISelectedStore, IReferenceMetadata> {

	/** Instruction set */
	protected final TIntList instructions;
	/** Selected tree */
	protected final ISelectionTree tree;
	/** Keep the previous node fields flattened */
	protected ITreeStoreNode previousCopiedFrom;

	/**
	 * Constructor.
	 * @param tree The tree used to create instructions
	 */
	public FlattenInstructionCreator(ISelectionTree tree) {
		// The instruction list starts empty and grows in depth-first visit order; getInstructions
		// copies it to an array.
		this.tree = tree;
		this.instructions = new TIntLinkedList();
		// Initialize the current node with the root.
		this.previousCopiedFrom = tree.getRoot();
	}

	/**
	 * <b> Currently unsupported </b>
	 */
	@Override
	public boolean supportsParallelExecution() {
		// The visitor keeps mutable state, previousCopiedFrom and the instruction list, so visits
		// must run one at a time.
		return false;
	}

	/**
	 * For a given node, checks if this node is different from the previous one and determine reference path movements from
	 * one node to another.
	 * Compares the paths of two nodes and uses the references keys to create instructions to get from one node to another using references.
	 * From the previously handled node and the current one the more efficient data transfer instructions will be created.
	 * Remember that for each node a SelectedFields is present. This class keeps fields to flatten from a store to its parent.
	 */
	@Override
	public void visit(ITreeStoreNode key, ISelectedStore value) throws VisitException {
		// Only a node with fields to copy needs navigation. Nodes with no selected fields emit
		// nothing and leave the stack position where it is.
		if (previousCopiedFrom != key && value.getStoreFields().length > 0) {
			// The two nodes are different and some store fields must be copied, it means we are changing direction
			// and must use a reference, so we go up the tree and get references from uncommon ancestors

			List<ITreeStoreNode> previousParents = createParentsList(tree, previousCopiedFrom);
			List<ITreeStoreNode> thisParents = createParentsList(tree, key);

			int previousParentsCount = previousParents.size();
			int thisParentsCount = thisParents.size();
			int p = 0;
			// p counts shared ancestors from the root down. Both lists end at the root, so they
			// are compared from the end. The extra +1 lets p reach the shorter length, where one
			// path is a prefix of the other.
			for (; p < Math.min(previousParentsCount, thisParentsCount) + 1; p++) {
				if (p != previousParentsCount && p != thisParentsCount && previousParents
						.get(previousParentsCount - 1 - p) == thisParents.get(thisParentsCount - 1 - p)) {
					continue;
				}
				// previousParentsCount - p is the number of nodes from previousCopiedFrom up to,
				// but not including, the common ancestor. For example, with previous at depth 2,
				// current at depth 1 and a shared root, p is 1 and the move back is 1.
				if (p != previousParentsCount) {
					// Went up until we've reached a common ancestor

					createMoveBackIntstruction(previousParentsCount - p);
				}
				// After going up, we must trace back from common ancestor to current node (going down)

				// Follow the tree down and use the references. First, use the deepest reference.
				for (int q = thisParentsCount - p; q > 0; q--) {
					// thisParents goes from node to root, so q - 1 is the child and q is its
					// owner; reading it backward walks from the common ancestor down to the node.
					ITreeStoreNode targetNode = thisParents.get(q - 1);
					ITreeStoreNode ownerNode = thisParents.get(q);

					IReferenceMetadata reference = tree.getEdge(ownerNode, targetNode);
					assert reference != null;
					// The reference index is its position in the owner store's reference list; the
					// flattener resolves it with getConcreteReference on the owner partition at
					// the same index.
					int referenceId = reference.getOwnerStoreMetadata().getReferencesMetadata().indexOf(reference);
					assert referenceId != -1;
					createUseReferenceInstructions(targetNode, referenceId);
				}
				// Navigation is emitted only once, at the first p where the paths split.
				break;
			}
		}
		// For all nodes, if these nodes select data, flattening must be performed, create instructions for that

		createCopyInstructions(key, value);

		// previousCopiedFrom only moves to nodes that selected fields, so the next move back is
		// measured from where data was last copied.
		if (value.getTargetFields().length > 0) {
			// If the node handled selects data, set it as current update to update the previousCopiedFrom

			this.previousCopiedFrom = key;
		}

	}

	/**
	 * Creates a move back instruction and adds it to the set of instructions
	 * @param nbrRef The number of references used to target a node
	 */
	protected void createMoveBackIntstruction(int nbrRef) {
		// A count above 16383 is masked down to its low 14 bits rather than rejected.
		instructions.add(InstructionCreator.createMoveBackInstruction(nbrRef));
	}

	/**
	 * Creates instructions that will be used to fetch data from a referenced store (target store)
	 * @param referenceTargetNode The target of the reference
	 * @param referenceId The reference to use
	 */
	protected void createUseReferenceInstructions(ITreeStoreNode referenceTargetNode, int referenceId) {
		// The target node is unused; only the reference index is encoded.
		instructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
	}

	/**
	 * Creates a set of instructions for data copy. Using the value node (representing fields from a store) instructions will be created by
	 * joining each pair of fields (A1 (from column) -> B1 (To column)). Then those instructions will be filled with referenced data using
	 * the reference used.
	 * @param key The store node
	 * @param value The store selected fields
	 */
	protected void createCopyInstructions(ITreeStoreNode key, ISelectedStore value) {
		// froms and tos are parallel arrays; tos must be at least as long as froms.
		final int[] froms = value.getStoreFields();
		final int[] tos = value.getTargetFields();

		final int numCopies = froms.length;

		// A node with no store fields emits no copy header, so the flattener never sees a copy
		// with zero fields.
		if (numCopies > 0) {
			instructions.add(InstructionCreator.createCopyInstruction(numCopies));

			for (int i = 0; i < numCopies; ++i) {
				instructions.add(InstructionCreator.createCopyInstructionData(froms[i], tos[i]));
			}

		}
	}

	/**
	 * Returns all instructions created with this creator
	 * @return all instructions created with this creator
	 */
	public int[] getInstructions() {
		// toArray makes a snapshot; instructions added later do not show in it.
		return instructions.toArray();
	}

	/** Gives order from a node to the root */
	protected List<ITreeStoreNode> createParentsList(ISelectionTree tree, ITreeStoreNode node) {
		List<ITreeStoreNode> parents = new ArrayList<>();
		ITreeStoreNode parent = node;
		while (parent != null) {
			parents.add(parent);
			parent = tree.getParent(parent);
		}

		return parents;
	}

	/** Tree which keys are tree nodes and values are the selected stores */
	protected static class SelectionTree extends Tree<ITreeStoreNode, ISelectedStore, IReferenceMetadata> implements ISelectionTree {

		public SelectionTree(ITreeStoreNode rootKey, ISelectedStore rootValue) {
			super(rootKey, rootValue);
		}

	}

	protected static interface ISelectionTree extends ITree<ITreeStoreNode, ISelectedStore, IReferenceMetadata> {

	}



	/**
	 * Iterates over the tree and add instructions to the global set of instructions
	 * @param baseStore The base store to get data from in order to flatten them
	 * @param selectedFields The fields to use for flattening as paths
	 * @return a set of flattening instructions
	 */
	public static int[] createInstructions(IStoreMetadata baseStore, List<String> selectedFields) {

		ISelectionTree tree = createSelectionTree(selectedFields, baseStore);

		DirectedGraphVisitOrganizer<ITreeStoreNode, ISelectedStore, IReferenceMetadata> dgvo = new DirectedGraphVisitOrganizer<>();

		FlattenInstructionCreator instructionCreator = new FlattenInstructionCreator(tree);

		try {
			// Children are visited in ascending node id, which is creation order, so instructions
			// follow the order of the selected fields.
			dgvo.acceptDepthFirst(tree, instructionCreator, VisitDirection.DIRECT, new Comparator<ITreeStoreNode>() {

				@Override
				public int compare(ITreeStoreNode o1, ITreeStoreNode o2) {
					return Long.compare(o1.id(), o2.id());
				}
			});
		} catch (VisitException e) {
			// A VisitException here fails assertions and is otherwise wrapped in a runtime
			// exception.
			assert false;
			throw new QuartetRuntimeException("No exception should be thrown here", e);
		}

		return instructionCreator.getInstructions();

	}

	/**
	 * Utility method to give two sets of instructions to flatten a store
	 *
	 * @param baseStore The base store to get data from in order to flatten them
	 * @param selectedFields The fields to use for flattening as paths
	 * @param fieldsToFlattenFirst contains all fields that must be flattened first using the base store
	 * @return a set of two flattening instructions
	 */
	public static IPair<int[], int[]> createTwoStepsInstructions(IStoreMetadata baseStore,
			List<String> selectedFields,
			TIntSet fieldsToFlattenFirst) {

		ISelectionTree tree = createSelectionTree(selectedFields, baseStore);

		TwoStepsFlattenInstructionCreator instructionCreator =
				new TwoStepsFlattenInstructionCreator(tree, fieldsToFlattenFirst);

		DirectedGraphVisitOrganizer<ITreeStoreNode, ISelectedStore, IReferenceMetadata> dgvo = new DirectedGraphVisitOrganizer<>();

		try {
			dgvo.acceptDepthFirst(tree, instructionCreator, VisitDirection.DIRECT, new Comparator<ITreeStoreNode>() {

				@Override
				public int compare(ITreeStoreNode o1, ITreeStoreNode o2) {
					return Long.compare(o1.id(), o2.id());
				}
			});
		} catch (VisitException e) {
			throw new QuartetRuntimeException("No exception should be thrown here", e);
		}

		return instructionCreator.getInstructionPair();

	}



	/**
	 * Creates the selection tree from the base store and the set of fields to retrieve
	 * @param selectedFields The fields to use for flattening as paths
	 * @param baseStore The base store
	 * @return The selection tree
	 */
	protected static ISelectionTree createSelectionTree(List<String> selectedFields, IStoreMetadata baseStore) {
		// Root takes id 0, and every new node gets the next id, so ids are unique and increase.
		int lastCreatedNodeId = 0;

		// Create the first node (root), which always looks like this
		ITreeStoreNode root = new TreeStoreNode(0);
		// Create the "stem" of tree, only composed of root
		ISelectionTree tree = new SelectionTree(root, new SelectedStore(baseStore));

		// Now let's add "branches"

		String[] fields = selectedFields.toArray(new String[0]);
		for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {

			// Each field path is split on '/'; every part but the last is a reference name, and
			// the last is a field of the store reached.
			lastCreatedNodeId = addToSelectionTree(tree, fieldIndex,
					fields[fieldIndex].split("/"),
					root,
					0,
					lastCreatedNodeId);
		}
		return tree;
	}


	/**
	 * Adds a node containing given selected field to given selection tree, as a child of given node
	 * @param tree The tree to add to
	 * @param selectionIndex The selection index of the selected field
	 * @param path The full path of the selected field
	 * @param currentNode The current node of the tree traversal
	 * @param position Current position in the selected field path
	 * @param lastCreatedNode Index of the most recently created node
	 * @return Index of the most recently created node
	 */
	protected static int addToSelectionTree(ISelectionTree tree,
			int selectionIndex,
			String[] path,
			ITreeStoreNode currentNode,
			int position,
			int lastCreatedNode) {
		// The last path element names the field; it is recorded with its selection index, which
		// becomes its target field.
		if (position == path.length - 1) {
			// If we are the last position, then it means that the field is of the current store

			String fieldName = path[path.length - 1];
			ISelectedStore queriedStore = tree.get(currentNode);
			queriedStore.addSelectedField(fieldName, selectionIndex);
			return lastCreatedNode;
		}

		String referenceName = path[position];

		IStoreMetadata currentStore = tree.get(currentNode).getStore();

		int createdNode = lastCreatedNode;

		for (IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
			// Iterate on references until we find the one matching the current path position

			if (reference.getName().equals(referenceName)) {
				// An existing child for the same reference is reused, so paths with a shared
				// prefix share nodes and navigation.
				ITreeStoreNode to = tree.getTo(currentNode, reference);
				if (to == null) {
					createdNode++;
					to = new TreeStoreNode(createdNode);
					// No existing child, create new node and add it as child of current node
					tree.addChild(currentNode,
							to,
							new SelectedStore(reference.getTargetStoreMetadata()),
							reference);

				}
				return addToSelectionTree(tree, selectionIndex, path, to, position + 1, createdNode);
			}
		}

		// Reached when no reference of the current store has this name.
		throw new QuartetRuntimeException("Incorrect validated path: " + Arrays.toString(path));
	}

}
