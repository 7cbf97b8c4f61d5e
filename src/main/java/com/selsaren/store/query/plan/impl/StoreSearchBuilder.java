package com.selsaren.store.query.plan.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IPartitionContentOperation;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IStoreRowMerge;
import com.selsaren.store.query.plan.IStoreSearchBuilder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.Selectivity;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntArrayList;
import com.selsaren.trove.impl.QIntLinkedList;
import com.selsaren.util.impl.TransformKeyMap;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builder for {@link StoreSearch} operation, there are several types of operation that can conduct to a {@link StoreSearch}
 * 	<ul>
 * 		<li>Primary index lookup<br/>
 * 			The query is on the primary index (all or part of the fields).
 * 		<li>Secondary index lookup<br/>
 * 			The query is on a secondary index (all or part of the fields).
 * 		<li>Field scan<br/>
 * 			The query is on a non unique field.
 * 		<li>Condition<br/>
 * 			The query has a condition evaluation.
 * 		<li>Back reference<br/>
 * 			For all child store, we have to populate the store identifiers which contains at least one row from one of the parent.
 * 	</ul>
 * One {@link StoreSearch} may use one, several, or even all this type of operations.
 * The {@link IStoreSearchBuilder} class aims at collecting all of them.<br/>
 * Note that all operations are collected but are not executed. If there is a conjunction AND logical operation some optimization can be done like
 * choosing the most selective.<br/>
 */
public class StoreSearchBuilder implements IStoreSearchBuilder {

	/**
	 * Metadata of the store behind node, resolved once in the constructor from the tree.
	 */
	protected final IStoreMetadata store;

	protected final IQueryStoreTree tree;

	protected final ITreeStoreNode node;

	protected final Records.IDictionaryProvider dictionaries;
	/** The list of content builder */
	protected final List<IPartitionContentOperation> contentOperations;

	/** Condition scans */
	protected final Collection<ICondition> conditionScans;

	/**
	 * Set by buildContentOperations, which may run only once; build asserts it ran whenever
	 * content operations exist.
	 */
	protected boolean contentBuilt = false;

	public StoreSearchBuilder(Records.IDictionaryProvider dictionaries, IQueryStoreTree tree, ITreeStoreNode node) {
		this.tree = tree;
		this.node = node;
		store = tree.get(node).getStore();
		contentOperations = new LinkedList<>();
		conditionScans = new LinkedList<>();
		this.dictionaries = dictionaries;
	}

	@Override
	public void addPrimaryIndexLookup(int primaryIndex, IDictionaryOperand[] values) {
		contentOperations.add(new PrimaryIndexLookup(primaryIndex, store.getPrimaryFields()[primaryIndex], values));
	}

	@Override
	public void addPrimaryIndexMultipleLookup(int primaryIndex, IDictionaryOperand values) {
		contentOperations
				.add(new PrimaryIndexMultipleLookup(primaryIndex, store.getPrimaryFields()[primaryIndex], values));
	}

	@Override
	public void addSecondaryIndexLookup(int secondaryIndex, IDictionaryOperand[] values) {
		contentOperations
				.add(new SecondaryIndexLookup(secondaryIndex, store.getSecondaryFields()[secondaryIndex], values));
	}

	@Override
	public void addSecondaryIndexMultipleLookup(int secondaryIndex, IDictionaryOperand values) {
		contentOperations.add(
				new SecondaryIndexMultipleLookup(secondaryIndex, store.getSecondaryFields()[secondaryIndex], values));
	}

	@Override
	public void addFieldScan(int fieldIndex, IOperand value) {
		int fieldType = store.getStoreFormat().getRecordFormat().getType(fieldIndex);
		contentOperations.add(new FieldScan(fieldType, fieldIndex, value));
	}

	@Override
	public void addAllPartitionSelection(int fieldIndex, IDictionaryOperand value) {
		contentOperations.add(new ReturnAllPartitionOperation(fieldIndex, value));
	}

	@Override
	public void addConditionScan(ICondition description) {
		conditionScans.add(description);
	}

	/**
	 * Create the instruction for row merge
	 *
	 * @param fromNode
	 *            the target store
	 * @return the merge instruction
	 */
	protected RowReferenceMerge createRowMerge(ITreeStoreNode fromNode) {
		// The node is the owner of the reference when fromNode is not its parent, so the edge runs
		// from node to fromNode and the reference id is looked up in this store's references;
		// otherwise the edge runs from the parent and no id applies (-1).
		boolean owning = tree.getParent(node) != fromNode;
		if (owning) {
			IReferenceMetadata reference = tree.getEdge(node, fromNode);
			int referenceId = store.getReferencesMetadata().indexOf(reference);
			return new RowReferenceMerge(fromNode, node, true, referenceId, isOuterReference(reference));
		} else {
			IReferenceMetadata reference = tree.getEdge(fromNode, node);
			return new RowReferenceMerge(fromNode, node, false, -1, isOuterReference(reference));
		}
	}

	/**
	 * Create the instruction for row merge whose the source store is a parent of the current store
	 *
	 * @param fromNode
	 *            the parent store
	 * @return the merge instruction
	 */
	protected BackReferenceRows createBackReferenceRows(ITreeStoreNode fromNode) {
		// Same ownership rule as createRowMerge: owning means node holds the reference to
		// fromNode, so its index in this store's references is passed; otherwise -1.
		boolean owning = tree.getParent(node) != fromNode;

		if (owning) {
			IReferenceMetadata reference = tree.getEdge(node, fromNode);
			int referenceId = store.getReferencesMetadata().indexOf(reference);
			return new BackReferenceRows(fromNode, node, true, referenceId, isOuterReference(reference));
		} else {
			IReferenceMetadata reference = tree.getEdge(fromNode, node);
			return new BackReferenceRows(fromNode, node, false, -1, isOuterReference(reference));
		}
	}

	/**
	 * @return true if the <code>reference</code> may have its value not set and therefore is outer
	 */
	protected boolean isOuterReference(IReferenceMetadata reference) {
		return isOuterReference(tree.getOuterReferences(), reference);
	}

	/**
	 * @return true if the <code>reference</code> may have its value not set and therefore is outer
	 */
	protected static boolean isOuterReference(Map<String, Set<String>> outerReferences, IReferenceMetadata reference) {
		// Outer references are keyed by owner store name, then reference name; a store with no
		// entry has no outer references.
		String ownerStoreName = reference.getOwnerStoreMetadata().getName();
		String refName = reference.getName();
		Set<String> set = outerReferences.get(ownerStoreName);
		if (set != null && set.contains(refName)) {
			return true;
		}
		return false;
	}

	@Override
	public IOperation build(ITreeStoreNode[] support) {

		// Content operations must have been finalised by buildContentOperations before the search
		// is built, unless there are none.
		assert contentBuilt || contentOperations.isEmpty();

		List<IStoreRowMerge> rowMerges = new ArrayList<>();
		// A null or empty support gives a search with no row merges.
		if (support != null && support.length > 0) {

			int i = 0;
			// If we don't have any content operation we need to use one of the support node to fill in the support rows
			if (contentOperations.isEmpty()) {
				rowMerges.add(createBackReferenceRows(support[i]));
				i++;
			}

			for (; i < support.length; i++) {
				rowMerges.add(createRowMerge(support[i]));
			}
		}
		return new StoreSearch(tree, node, rowMerges, contentOperations);
	}

	@Override
	public Selectivity getSelectivity() {
		// Starts at Unknown and keeps the most selective operation, so an empty list yields
		// Unknown.
		Selectivity result = Selectivity.Unknown;

		for (IPartitionContentOperation op : contentOperations) {
			Selectivity operationSelectivity = op.getSelectivity();
			if (operationSelectivity.isMoreSelectiveThan(result)) {
				result = operationSelectivity;
			}
		}

		return result;
	}

	@Override
	public void removeRedundants() {
		// Drops any operation whose field set is contained in an earlier kept one, and removes
		// earlier ones whose fields are contained in the new one. E.g. fields {1}, {1,2}, {3}:
		// {1,2} evicts {1}, {3} stays, leaving {1,2} and {3}.
		TestAllIncludedProcedure testAllIncludedProcedure = new TestAllIncludedProcedure();
		LinkedList<TIntSet> previousFieldSets = new LinkedList<>();
		LinkedList<IPartitionContentOperation> filteredOperations = new LinkedList<>();

		for (IPartitionContentOperation o : contentOperations) {
			TIntSet thisFields = new TIntHashSet(o.getFieldIndexes());
			boolean includedInPrevious = false;
			int index = 0;
			// index tracks the position in filteredOperations, which is kept parallel to
			// previousFieldSets so both removals hit the same operation.
			for (Iterator<TIntSet> it = previousFieldSets.iterator(); it.hasNext();) {
				TIntSet previousFieldSet = it.next();
				testAllIncludedProcedure.setIncluder(previousFieldSet);
				thisFields.forEach(testAllIncludedProcedure);
				includedInPrevious = testAllIncludedProcedure.includesAll();
				if (includedInPrevious) {
					break;
				} else {
					testAllIncludedProcedure.setIncluder(thisFields);
					previousFieldSet.forEach(testAllIncludedProcedure);
					boolean previousIncludedInNew = testAllIncludedProcedure.includesAll();
					// Two equal field sets include each other, so the first check already breaks
					// and the new operation is the one dropped.
					if (previousIncludedInNew) {
						filteredOperations.remove(index);
						it.remove();
						// Decremented because the removal shifted the following entries down; the
						// increment below then stays on the same position.
						index--;
					}
				}
				index++;
			}
			if (!includedInPrevious) {
				filteredOperations.add(o);
				previousFieldSets.add(thisFields);
			}
		}
		contentOperations.clear();
		// Cheapest first after filtering; costs are 1 primary, 2 secondary, 6 and 7 multiple
		// lookups, 10 or 1000 field scan, 20 partition selection.
		Collections.sort(filteredOperations, new Comparator<IPartitionContentOperation>() {
			@Override
			public int compare(IPartitionContentOperation o1, IPartitionContentOperation o2) {
				return Integer.compare(o1.getCost(), o2.getCost());
			}
		});
		contentOperations.addAll(filteredOperations);
	}

	@Override
	public void buildContentOperations() {
		// A second call would append another condition scan, so it is refused.
		if (contentBuilt) {
			throw new QuartetRuntimeException("Already build!");
		} else {
			if (!conditionScans.isEmpty()) {

				// Several condition scans are merged into one AND condition and evaluated in a
				// single full scan added after the other operations.
				ICondition storeCondition = conditionScans.size() == 1 ? conditionScans.iterator().next()
						: BaseConditions.And(conditionScans);

				ConditionFullScan fullScan = new ConditionFullScan(storeCondition, dictionaries, store);

				contentOperations.add(fullScan);
			}
			contentBuilt = true;
		}
	}

	protected abstract static class AIndexLookup implements IPartitionContentOperation {

		protected final int index;

		protected final TIntList fields;

		protected final IDictionaryOperand[] values;

		public AIndexLookup(int index, TIntList fields, IDictionaryOperand[] values) {
			this.index = index;
			this.values = values;
			this.fields = fields;
		}

		@Override
		public TIntList getFieldIndexes() {
			return fields;
		}

	}

	protected abstract static class AIndexMultipleLookup implements IPartitionContentOperation {
		protected final int index;

		protected final TIntList fields;

		protected final int field;

		protected final IDictionaryOperand values;

		public AIndexMultipleLookup(int index, TIntList fields, IDictionaryOperand values) {

			this.index = index;
			this.fields = fields;
			this.values = values;

			// Multiple lookups cover exactly one field.
			assert fields.size() == 1;
			field = fields.get(0);
		}

		@Override
		public TIntList getFieldIndexes() {
			return fields;
		}
	}

	/**
	 * Primary index lookup
	 */
	protected static class PrimaryIndexLookup extends AIndexLookup {

		public PrimaryIndexLookup(int index, TIntList fields, IDictionaryOperand[] values) {
			super(index, fields, values);
		}

		@Override
		public int getCost() {
			return 1;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unique;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new CompiledPrimaryIndexOperation(index, values, fields.toArray());
		}

		@Override
		public String toString() {
			return "Primary Index Lookup [indexId=" + index + "]";
		}

		@Override
		public String getSummary(IQueriedStore store) {
			return "Primary index lookup on " + StoreUtils.getFieldNames(store.getStore(), getFieldIndexes());
		}
	}

	/**
	 * Primary index multiple lookup
	 */
	protected static class PrimaryIndexMultipleLookup extends AIndexMultipleLookup {

		public PrimaryIndexMultipleLookup(int index, TIntList fields, IDictionaryOperand values) {
			super(index, fields, values);
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Small;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new PrimaryIndexMultipleCompiledOperation(index, values, fields.get(0), limit);
		}

		@Override
		public int getCost() {
			return 6;
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Primary multiple index lookup on "
					+ StoreUtils.getFieldNames(queriedStore.getStore(), getFieldIndexes());
		}

	}

	/**
	 * Secondary index lookup<br/>
	 * The query is on a secondary index (all or part of the fields).<br>
	 * In order to find back the rows on the store, it is necessary to
	 * <ul>
	 * <li>find the keys in the secondary index matching the tuples
	 * <li>get the row locations from the primary index with those keys
	 * </ul>
	 */
	protected static class SecondaryIndexLookup extends AIndexLookup {

		public SecondaryIndexLookup(int index, TIntList fields, IDictionaryOperand[] values) {
			super(index, fields, values);
		}

		@Override
		public int getCost() {
			return 2;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Small;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new CompiledSecondaryIndexOperation(index, values, fields.toArray(), limit);
		}

		@Override
		public String toString() {
			return "Secondary Index Lookup [" + "indexId=" + index + ']';
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Secondary index lookup on " + StoreUtils.getFieldNames(queriedStore.getStore(), getFieldIndexes());
		}
	}

	/**
	 * Secondary index multiple lookup
	 */
	protected static class SecondaryIndexMultipleLookup extends AIndexMultipleLookup {

		public SecondaryIndexMultipleLookup(int index, TIntList fields, IDictionaryOperand values) {
			super(index, fields, values);
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new SecondaryIndexMultipleCompiledOperation(index, values, field, limit);
		}

		@Override
		public int getCost() {
			return 7;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Secondary index multiple lookup on "
					+ StoreUtils.getFieldNames(queriedStore.getStore(), getFieldIndexes());
		}

	}

	/**
	 * The query is on a non unique field.<br/>
	 * In order to find back the rows, it's necessary to scan all the store rows.
	 */
	protected static class FieldScan implements IPartitionContentOperation {

		protected final int fieldType;

		protected final int fieldIndex;

		protected final TIntList fieldIndexes;

		protected final IOperand extractor;

		public FieldScan(int fieldType, int fieldIndex, IOperand value) {
			this.fieldType = fieldType;
			this.fieldIndex = fieldIndex;
			this.extractor = value;

			fieldIndexes = new QIntLinkedList(-1);
			fieldIndexes.add(fieldIndex);
		}

		@Override
		public int getCost() {
			// Scanning a non primitive field costs 100 times more than a primitive one.
			return Types.isPrimitive(fieldType) ? 10 : 1000;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Scan of field " + queriedStore.getStore().getStoreFormat().getRecordFormat().getFieldName(
					fieldIndex);
		}

		@Override
		public String toString() {
			return "FieldScan [fieldType=" + fieldType + ", fieldIndex=" + fieldIndex + ", fieldIndexes="
					+ fieldIndexes + "]";
		}

		@Override
		public TIntList getFieldIndexes() {
			return fieldIndexes;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new FieldLookupCompiledOperation(fieldIndex, fieldType, extractor, limit);
		}

	}

	/**
	 * Condition scan<br/>
	 * The query has a {@link ICondition} evaluation.
	 */
	public static class ConditionFullScan implements IPartitionContentOperation {

		protected final ICondition condition;

		protected final IStoreMetadata store;

		protected final Records.IDictionaryProvider dictionaryProvider;

		public ConditionFullScan(ICondition condition, Records.IDictionaryProvider dictionaries, IStoreMetadata store) {
			this.condition = condition;
			this.dictionaryProvider = dictionaries;
			this.store = store;
		}

		@Override
		public TIntList getFieldIndexes() {
			// ConditionFullScan is only added after removeRedundants would read field sets, so
			// this is not expected to be called.
			assert false : "We should not be interested by the field indexes of this class.";
			return null;
		}

		@Override
		public int getCost() {
			// 1000 per field the condition reads, e.g. 3 fields cost 3000.
			return 1000 * condition.getFields().length;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@SuppressWarnings("unchecked")
		@Override
		public ICompiledPartitionContentOperation compile(int limit) {

			// Marks the store fields the condition reads; paths are reduced to their last segment
			// before lookup.
			boolean[] fieldUsed = new boolean[store.getStoreFormat().getRecordFormat().getFieldCount()];

			for (String path : condition.getFields()) {
				String fieldName = getFieldName(path);
				int storeFieldIndex = StoreUtils.getFieldIndex(store.getStoreFormat(), fieldName);
				assert storeFieldIndex != -1 : "This should have been checked in query validation";
				fieldUsed[storeFieldIndex] = true;
			}

			int conditionRecordFieldIndex = 0;
			// Keys are reduced to field names so the compiler finds entries from either a path or
			// a bare name.
			Map<String, Integer> fieldIndexes = new KeepOnlyFieldNameMap<>();
			Map<String, IDictionary<Object>> dictionaries = new KeepOnlyFieldNameMap<>();
			// Sized on the condition's fields; a field named twice is marked once, so trailing
			// entries then stay 0.
			int[] fields = new int[condition.getFields().length];
			// Walking fieldUsed in store order puts the used fields in fields ascending, whatever
			// their order in the condition.
			for (int fieldIndex = 0; fieldIndex < fieldUsed.length; fieldIndex++) {
				if (fieldUsed[fieldIndex]) {
					String fieldName = store.getStoreFormat().getRecordFormat().getFieldName(fieldIndex);
					IDictionary<Object> dic = null;

					// Only dictionary-typed fields get a dictionary passed to the condition
					// compiler.
					if (Types.isDictionary(store.getStoreFormat().getRecordFormat().getType(fieldIndex))) {
						dic = (IDictionary<Object>) dictionaryProvider.getDictionary(fieldIndex);
						dictionaries.put(fieldName, dic);
					}

					fieldIndexes.put(fieldName, fieldIndex);
					fields[conditionRecordFieldIndex] = fieldIndex;
					conditionRecordFieldIndex++;
				}
			}

			return new ConditionScanCompiledOperation(
					ConditionCompiler.compile(
							condition,
							fieldIndexes,
							store.getStoreFormat().getRecordFormat(),
							dictionaries),
					fields,
					limit);
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Condition scan for condition " + condition;
		}
	}

	/**
	 * Return all rows that satisfy the {@link IOperand} using value partitioning
	 */
	public static class ReturnAllPartitionOperation implements IPartitionContentOperation {

		protected final TIntList fieldIndexes;

		protected final int fieldIndex;

		protected final IDictionaryOperand operand;

		public ReturnAllPartitionOperation(int fieldIndex, IDictionaryOperand operand) {
			this.operand = operand;
			this.fieldIndex = fieldIndex;
			fieldIndexes = new QIntArrayList();
			fieldIndexes.add(fieldIndex);
		}

		@Override
		public int getCost() {
			return 20;
		}

		@Override
		public String getSummary(IQueriedStore queriedStore) {
			return "Select whole partitions using value partitioning on fields "
					+ StoreUtils.getFieldNames(queriedStore.getStore(), getFieldIndexes());
		}

		@Override
		public TIntList getFieldIndexes() {
			return fieldIndexes;
		}

		@Override
		public Selectivity getSelectivity() {
			return Selectivity.Unknown;
		}

		@Override
		public ICompiledPartitionContentOperation compile(int limit) {
			return new ReturnAllPartitionCompiledOperation(operand, fieldIndex, limit);
		}

	}

	protected static String getFieldName(String path) {
		// Returns the text after the last "/", or the whole path if there is none; e.g. "a/b/c"
		// gives "c".
		int lastSepIndex = path.lastIndexOf("/");

		if (lastSepIndex == -1) {
			return path;
		}

		return path.substring(lastSepIndex + 1);
	}

	/**
	 * A map whose keys are reduced to the field name (the last part of a path)
	 */
	protected static class KeepOnlyFieldNameMap<V> extends TransformKeyMap<String, String, V> {

		public KeepOnlyFieldNameMap() {
			super(new HashMap<>(), StoreSearchBuilder::getFieldName, String.class);
		}
	}

	@Override
	public List<IPartitionContentOperation> getContentOperation() {
		return contentOperations;
	}

	@Override
	public void addContentOperations(List<IPartitionContentOperation> operations) {
		contentOperations.addAll(operations);
	}

}
