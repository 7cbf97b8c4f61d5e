package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.IDynamicCondition;
import com.selsaren.condition.ImplementationCode;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IStoreSearchBuilder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.query.plan.impl.QueriedStore;
import com.selsaren.store.query.plan.impl.QueryStoreTree;
import com.selsaren.store.query.plan.impl.StoreSearchBuilder;
import com.selsaren.store.query.plan.impl.TreeStoreNode;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReferenceMetadata;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class ConditionParser {

	protected final ICondition rootCondition;
	protected final ISchemaDictionaryProvider dictionariesByStore;
	protected final boolean autoDetectOuterReference;

	protected final IQueryStoreTree resultTree;
	protected boolean emptyTree;

	Collection<ICondition> cursorConditions;
	protected int lastNodeId;

	protected boolean parsed;
	protected IDatastoreQueryMonitor queryMonitor;

	public ConditionParser(IDatastoreSchema<?, ?> schema, IStoreMetadata baseStore, ICondition condition, IQuery.IOuterReferencePolicy outerReferencePolicy) {
		this.dictionariesByStore = schema.getDictionaries();
		final ICondition reWrite = reWrite(condition);
		// A condition reduced to TRUE is stored as null, so parsing adds nothing to the tree or
		// cursor and outer-reference detection is skipped.
		this.rootCondition = BaseConditions.isConstantCondition(reWrite, ImplementationCode.TRUE) ? null : reWrite;
		parsed = false;
		cursorConditions = new HashSet<>();
		emptyTree = true;
		this.resultTree = new QueryStoreTree(new TreeStoreNode(0), new QueriedStore(baseStore), outerReferencePolicy.getForcedOuterReferences());
		lastNodeId = 0;
		autoDetectOuterReference = outerReferencePolicy.autoDetectSimple();
		this.queryMonitor = schema.getQueryMonitor();
	}

	protected ICondition reWrite(ICondition condition) {
		if (isMultipleCondition(condition)) {
			final IConstantCondition cc = (IConstantCondition) condition;
			final ImplementationCode code = cc.getImplementationCode();
			final List<ICondition> rwSubConditions = new ArrayList<>();

			reWrite(condition, code, rwSubConditions);

			// Any code that is not AND is treated as OR, which is all isMultipleCondition lets
			// through.
			final IConditionMerger merger = code == ImplementationCode.AND ? AndConditionMerger.INSTANCE : OrConditionMerger.INSTANCE;
			return merger.mergeConditions(rwSubConditions);
		} else {
			return condition;
		}
	}

	/**
	 * Flattens nested AND-in-AND or OR-in-OR into one list, e.g. AND(a, AND(b, c)) gives [a, b,
	 * c]; a child of the other kind is rewritten on its own.
	 */
	protected void reWrite(ICondition childCondition, ImplementationCode parentCode, List<ICondition> otherChildren) {
		assert parentCode == ImplementationCode.AND || parentCode == ImplementationCode.OR;

		if (BaseConditions.isConstantCondition(childCondition, parentCode)) {
			final IConstantCondition multiCondition = (IConstantCondition) childCondition;
			for (final ICondition child : multiCondition.getSubConditions()) {
				reWrite(child, parentCode, otherChildren);
			}
		} else {
			otherChildren.add(reWrite(childCondition));
		}
	}

	protected boolean isMultipleCondition(ICondition cd) {
		return BaseConditions.isBaseCondition(cd, ImplementationCode.AND) || BaseConditions.isBaseCondition(cd, ImplementationCode.OR);
	}

	/**
	 * Retrieve the code tree
	 *
	 * @return the internal tree to drive the {@link ConditionEvaluator}
	 */
	public IQueryStoreTree getTree() {
		// Parsing is lazy and happens once; getCursorConditions does not trigger it, so call
		// getTree first.
		ensureParsed();
		// Null when no condition needed a store, meaning every record of the base store is a
		// candidate.
		return emptyTree ? null : resultTree;
	}

	/**
	 * Retrieve the conditions the {@link ConditionEvaluator} will have to evaluate for every record
	 *
	 * @return the conditions to evaluate for every record
	 */
	public Collection<ICondition> getCursorConditions() {
		return cursorConditions;
	}

	/**
	 * Ensure this parser has analyzed the condition tree and built its answer
	 */
	protected void ensureParsed() {
		if (!parsed) {
			parse();
			parsed = true;
		}
	}

	/**
	 * Analyze the condition tree. Build the structure {@link IQueryStoreTree} to drive {@link ConditionEvaluator},
	 * and find the conditions that the asked store will not be able to handle efficiently and that the
	 * {@link ConditionEvaluator} will have to process for every record.
	 */
	protected void parse() {
		// Split the condition that are present under AND in a single level
		split(rootCondition);

		for (final Map.Entry<ITreeStoreNode, IQueriedStore> e : resultTree.entrySet()) {
			parseStoreConditions(resultTree, e);
		}

		if (autoDetectOuterReference && rootCondition != null) {
			addOuterReferences();
		}
	}

	protected IStoreSearchBuilder createStoreSearchBuilder(Records.IDictionaryProvider storeDictionaries, IQueryStoreTree tree, ITreeStoreNode storeNode) {
		return new StoreSearchBuilder(storeDictionaries, tree, storeNode);
	}

	/**
	 * Try to use the store information to make queries more efficient
	 *
	 * @param treeEntry
	 */
	protected void parseStoreConditions(IQueryStoreTree tree, Map.Entry<ITreeStoreNode, IQueriedStore> treeEntry) {
		final Collection<ICondition> cds = treeEntry.getValue().getConditions();

		final IStoreMetadata store = treeEntry.getValue().getStore();
		final Records.IDictionaryProvider storeDictionaries = dictionariesByStore.getStoreDictionaries(store.getName());

		// The object that will hold the result for this store
		final IStoreSearchBuilder ssb = createStoreSearchBuilder(storeDictionaries, tree, treeEntry.getKey());

		final int fieldCount = store.getStoreFormat().getRecordFormat().getFieldCount();
		// An array of all the conditions of the from field=value. For instance {None, None,
		// CondValue("foo"), CdValue("bar")} if the store has 4 fields, and the 3rd and 4th one are
		// partially evaluated.
		final IOperand[] conditionValueExtractors = new IOperand[fieldCount];

		planSimpleLookup(cds, store, storeDictionaries, ssb, conditionValueExtractors);

		// Auto-indexing evaluation logic: code will be skipped if indexing is off
		final boolean collectionOn = queryMonitor != null ? queryMonitor.isStoreIndexRecommendationEnabled() : false;

		boolean areOnlySingleExtractors = true;
		int fieldsToExtractCount = 0;
		if (collectionOn) {
			for (final IOperand extractor : conditionValueExtractors) {
				if (extractor != null) {
					fieldsToExtractCount++;
					areOnlySingleExtractors &= extractor.hasAtMostOneValue();
				}
			}
		} else {
			// -1 never equals an index size, so no index is reported as covering all filters when
			// recommendation is off.
			fieldsToExtractCount = -1;
		}

		// Indexing candidates determination logic per store:
		// 1- Index recommendation must be enabled on the query monitor
		// 2- There must be a filter criteria on the field

		boolean matchAll = false;

		// Add conditions that match primary indexes
		matchAll |= planLookupBasedOnPrimaryIndexes(store, ssb, conditionValueExtractors, fieldsToExtractCount);

		// Add conditions that match secondary indexes
		matchAll |= planLookupBasedOnSecondaryIndexes(store, ssb, conditionValueExtractors, fieldsToExtractCount);

		// Add conditions that match partitioning
		planLookupBasedOnPartitioning(store, ssb, fieldCount, conditionValueExtractors);

		// Only queries not already covered by an index and that filter one field, or only single
		// values, are sent as indexing candidates.
		if (collectionOn && !matchAll && (fieldsToExtractCount == 1 || areOnlySingleExtractors)) {
			// Only queries filtering a single field, or filtering only on single values, and not
			// already fully covered by an index, contribute indexing candidates
			final TIntSet fields = new TIntHashSet();
			for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
				if (conditionValueExtractors[fieldIndex] != null) {
					fields.add(fieldIndex);
				}
			}

			if (!fields.isEmpty()) {
				queryMonitor.contributeIndexingCandidates(store.getId(), fields);
			}
		}

		// Redundants are removed only after all index, partition and scan operations are added,
		// since all of them are compared.
		ssb.removeRedundants();

		ssb.buildContentOperations();

		treeEntry.getValue().setStoreSearchBuilder(ssb);
	}

	protected void planSimpleLookup(Collection<ICondition> cds, IStoreMetadata store, Records.IDictionaryProvider storeDictionaries, IStoreSearchBuilder ssb, IOperand[] conditionValueExtractors) {
		for (final ICondition cd : cds) {
			// Only single-field base conditions can become value extractors; others are always
			// scanned.
			if (isOnSingleField(cd) && (cd instanceof IBaseCondition)) {
				// If the condition concerns only one field
				final int fieldId = getFieldId(cd, store);
				// -1 means the field is not in this store.
				assert fieldId != -1 : "This should be enforced by query validation";
				final IBaseCondition ecd = (IBaseCondition) cd;
				if (matchesFiniteValues(ecd)) {
					// The condition is something like f = value or f in (value, foo)
					final IDictionary<Object> dic = (IDictionary<Object>) storeDictionaries.getDictionary(fieldId);
					// Mark the store as having a particular condition for this field
					addConditionValueExtractor(conditionValueExtractors, ecd, fieldId, dic);
				} else {
					// The condition applies to a single field but it's not something like field = foo.
					// We cannot do much with the store for this condition, it will have to be processed during the scan.
					ssb.addConditionScan(cd);
				}
			} else {
				ssb.addConditionScan(cd);
			}
		}
	}

	protected boolean planLookupBasedOnPrimaryIndexes(IStoreMetadata store, IStoreSearchBuilder ssb, IOperand[] conditionValueExtractors, int fieldsToExtractCount) {
		// Indicates whether the primary index/indexes cover all the filters
		boolean matchAll = false;

		for (int piid = 0; piid < store.getPrimaryFields().length; piid++) {
			final TIntList fields = store.getPrimaryFields()[piid];
			final IDictionaryOperand[] extractors = getExtractors(fields, conditionValueExtractors);
			if (extractors != null) {
				// A multi-field index is used only when each field has at most one value; a
				// single-field index also accepts an IN through a multiple lookup.
				if ((fields.size() == 1) || areOnlySinglePositionExtractors(extractors)) {
					// The lookup covers every filter only when every filtered field belongs to
					// this index; the counter is -1 when recommendation is off, so matchAll then
					// stays false.
					matchAll |= fieldsToExtractCount == fields.size();

					if ((fields.size() == 1) && !extractors[0].hasAtMostOneValue()) {
						// Primary index on a single field, and this field is in IN
						ssb.addPrimaryIndexMultipleLookup(piid, extractors[0]);
					} else {
						// We can use this index
						ssb.addPrimaryIndexLookup(piid, extractors);
					}
				}
			}

		}
		return matchAll;
	}

	protected boolean planLookupBasedOnSecondaryIndexes(IStoreMetadata store, IStoreSearchBuilder ssb, IOperand[] conditionValueExtractors, int fieldsToExtractCount) {
		// Indicates whether the secondary index/indexes cover all the filters
		boolean matchAll = false;

		for (int siid = 0; siid < store.getSecondaryFields().length; siid++) {
			final TIntList fields = store.getSecondaryFields()[siid];
			final IDictionaryOperand[] extractors = getExtractors(fields, conditionValueExtractors);
			if (extractors != null) {
				if ((fields.size() == 1) || areOnlySinglePositionExtractors(extractors)) {
					matchAll |= fieldsToExtractCount == fields.size();

					if ((fields.size() == 1) && !extractors[0].hasAtMostOneValue()) {
						// Secondary index on a single field, and this field is in IN
						ssb.addSecondaryIndexMultipleLookup(siid, extractors[0]);
					} else {
						// We can use this index
						ssb.addSecondaryIndexLookup(siid, extractors);
					}
				}
			}
		}
		return matchAll;
	}

	protected void planLookupBasedOnPartitioning(IStoreMetadata store, IStoreSearchBuilder ssb, final int fieldCount, final IOperand[] conditionValueExtractors) {
		final IPartitioning partitioning = store.getPartitioning();
		for (int fid = 0; fid < fieldCount; fid++) {
			if (conditionValueExtractors[fid] != null) {
				// Fields partitioned by value select partitions; other filtered fields are checked
				// on each record as a field scan.
				if (partitioning.isPartitionedByValue(fid)) {
					// The field is partitioned by value: there condition value extractors are guaranteed to be
					// dictionary based
					ssb.addAllPartitionSelection(fid, (IDictionaryOperand) conditionValueExtractors[fid]);
				} else {
					ssb.addFieldScan(fid, conditionValueExtractors[fid]);
				}
			}
		}
	}

	static protected boolean areOnlySinglePositionExtractors(IDictionaryOperand[] extractors) {
		for (final IDictionaryOperand e : extractors) {
			if (!e.hasAtMostOneValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * If all the fields present in the parameter are present as keys in conditionValueExtractors, return an array
	 * containing their values.
	 *
	 * @param fields
	 * @param extractors
	 * @return
	 */
	protected IDictionaryOperand[] getExtractors(TIntList fields, IOperand[] extractors) {
		final FindExtractorProcedure proc = new FindExtractorProcedure(fields.size(), extractors);
		fields.forEach(proc);
		return proc.getResult();
	}

	protected static class FindExtractorProcedure implements TIntProcedure {

		protected final IOperand[] extractors;
		protected IDictionaryOperand[] result;
		protected int resultPos = 0;

		public FindExtractorProcedure(int resultSize, IOperand[] extractors) {
			result = new IDictionaryOperand[resultSize];
			this.extractors = extractors;
		}

		@Override
		public boolean execute(int value) {
			IOperand e = extractors[value];
			if (e == null) {
				// One field of the index with no condition makes the whole index unusable, so the
				// result becomes null and iteration stops early.
				result = null;
				return false;
			}
			// The cast holds only when the operand is dictionary based.
			result[resultPos] = (IDictionaryOperand) e;
			resultPos++;
			return true;
		}

		public IDictionaryOperand[] getResult() {
			return result;
		}

	}

	/**
	 * Create an {@link IOperand} according to the specification of the condition and the type of
	 * field
	 *
	 * @param ecd
	 *            condition
	 * @param dictionary
	 *            dictionary of the field if there is one
	 * @return extractor
	 */
	protected IOperand createExtractorForCondition(IBaseCondition ecd, IDictionary<Object> dictionary) {
		if (ecd.hasConstantOperand()) {
			final IConstantCondition ccd = (IConstantCondition) ecd;
			if (isOperandASet(ccd)) {
				if (dictionary != null) {
					final Set<Object> values = QfsCollections.castToSet(ccd.getOperand());
					final TIntSet positions = new TIntHashSet();
					for (final Object value : values) {
						final int position = dictionary.getPosition(value);
						if (position != -1) {
							positions.add(position);
						} else {
							// One value missing from the dictionary is enough to abandon the
							// static set; the dictionary-backed operand is used so the missing
							// value can still be resolved later.
							return new DictionaryConstantSetOperand(ccd, dictionary);
						}
					}
					return new StaticSetOperand(values, positions);
				} else {
					return new ObjectConstantSetOperand(ccd);
				}
			} else {
				if (dictionary != null) {
					final int position = dictionary.getPosition(ccd.getOperand());
					if (position != -1) {
						// Value already in the dictionary: its position is resolved once now
						// instead of at every lookup.
						return new StaticOperand(dictionary.read(position), position);
					} else {
						return new DictionaryConstantOperand(ccd, dictionary);
					}
				} else {
					return new ObjectConstantOperand(ccd);
				}
			}
		} else {
			final IDynamicCondition pcd = (IDynamicCondition) ecd;
			if (dictionary == null) {
				if (isOperandASet(ecd)) {
					return new ObjectDynamicSetOperand(pcd);
				} else {
					return new ObjectDynamicOperand(pcd);
				}
			} else {
				if (isOperandASet(ecd)) {
					return new DictionaryDynamicSetOperand(pcd, dictionary);
				} else {
					return new DictionaryDynamicOperand(pcd, dictionary);
				}
			}
		}
	}

	/**
	 * Return {@code true} if the operand is a set.
	 *
	 * @param ecd
	 *            condition
	 * @return
	 */
	protected boolean isOperandASet(IBaseCondition ecd) {
		return ecd.getImplementationCode() == ImplementationCode.IN;
	}

	/**
	 * Add an extractor for that value in a field, using the dictionary of that field.
	 *
	 * @param holder
	 * @param ecd
	 * @param fieldId
	 * @param dictionary
	 */
	protected void addConditionValueExtractor(IOperand[] holder, IBaseCondition ecd, int fieldId, IDictionary<Object> dictionary) {
		// The condition is something like field = value: it can be matched with the dictionary,
		// it could even be used to find data in the store
		final IOperand extractorForThisCondition = createExtractorForCondition(ecd, dictionary);

		// Look if the field already has an associated condition
		final IOperand previous = holder[fieldId];
		if (previous == null) {
			// Easy case: nope
			holder[fieldId] = extractorForThisCondition;
		} else {
			// There was a condition on this field before: make a condition that does the AND between the two
			holder[fieldId] = new AndOperand(previous, extractorForThisCondition);
		}
	}

	/**
	 * Precondition: {@link ConditionParser} checks that it is on a field that is directly in store.
	 *
	 * @param cd
	 * @param s
	 *            store
	 */
	protected int getFieldId(ICondition cd, IStoreMetadata s) {
		assert (cd.getFields().length == 1);
		final String fieldName = SchemaHelper.getField(cd.getFields()[0].split("/"));
		return StoreUtils.getFieldIndex(s.getStoreFormat(), fieldName);
	}

	/**
	 * Return <code>true</code> for equality and IN only
	 */
	protected boolean matchesFiniteValues(IBaseCondition ecd) {
		// TODO deal with negation
		return (ecd.getImplementationCode() == ImplementationCode.EQ) || (ecd.getImplementationCode() == ImplementationCode.IN);
	}

	/**
	 * Returns true if the condition is based on a single field.
	 *
	 * @param cd
	 *            the condition to analyze
	 * @return true if the condition is based on the same field for all its sub-conditions, false otherwise
	 */
	protected boolean isOnSingleField(ICondition cd) {
		return cd.getFields().length == 1;
	}

	/**
	 * Splits a condition under AND conditions, recursively, and dispatches each resulting unit either to the tree
	 * or to the conditions evaluated for every record.
	 *
	 * @param cd
	 */
	protected void split(ICondition cd) {
		if (cd instanceof IBaseCondition) {
			if (((IBaseCondition) cd).getImplementationCode() == ImplementationCode.AND) {
				for (final ICondition scd : ((IBaseCondition) cd).getSubConditions()) {
					split(scd);
				}
			} else {
				processUnit(cd);
			}
		} else {
			processUnit(cd);
		}
	}

	/**
	 * Counts distinct reference paths, e.g. "a/x", "a/y" and "z" give 2 ("a" and ""); 0 when the
	 * condition reads no field.
	 */
	protected int getRequiredStoreNodesCount(ICondition cd) {
		if (cd.getFields().length == 0) {
			return 0;
		} else {
			final Set<String> paths = new HashSet<>();
			for (final String requiredInformation : cd.getFields()) {
				final int lsi = requiredInformation.lastIndexOf("/");
				final String pathToStore = lsi == -1 ? "" : requiredInformation.substring(0, lsi);
				paths.add(pathToStore);
			}
			return paths.size();
		}
	}

	/**
	 * Depending on what should happen with a unit of BaseCondition, dispatch it on the tree or in the to-go-through
	 * conditions for all records. A unit is something like (edge [[A and] B and] C)
	 *
	 * @param unit
	 */
	protected void processUnit(ICondition unit) {
		if (unit == null) {
			return;
		}

		final int requiredNodesCount = getRequiredStoreNodesCount(unit);
		switch (requiredNodesCount) {
		case 0:
			// The condition does not require any information from any store: it is evaluated for every record
			addToCursor(unit);
			break;
		case 1:
			// One level of information is required by the condition: it can be moved down
			addToTree(unit);
			break;
		// Conditions across several stores cannot be pushed to one node and are checked on every
		// record.
		default:
			// More than one level of information required: evaluation will have to be made for every record
			addToCursor(unit);
			break;
		}
	}

	protected void addToTree(ICondition unit) {
		final String[] path = unit.getFields()[0].split("/");
		emptyTree = false;
		lastNodeId = addToStoreTree(resultTree, path, unit, 0, resultTree.getRoot(), lastNodeId);
	}

	/**
	 * Depending on the path starting at {@code currentPosition}, add a condition to the tree.
	 *
	 * @param tree
	 * @param path
	 * @param condition
	 * @param currentPosition
	 * @param currentNode
	 * @param lastCreatedNode
	 * @return
	 */
	static protected int addToStoreTree(IQueryStoreTree tree, String[] path, ICondition condition, int currentPosition, ITreeStoreNode currentNode, int lastCreatedNode) {
		// If there is no more references, a field in the current node is mentioned.
		if (path.length < (currentPosition + 2)) {
			final IQueriedStore queriedStore = tree.get(currentNode);
			queriedStore.getConditions().add(condition);
		} else {
			final String referenceName = path[currentPosition];

			final IStoreMetadata currentStore = tree.get(currentNode).getStore();

			int createdNode = lastCreatedNode;

			for (final IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
				if (reference.getName().equals(referenceName)) {
					ITreeStoreNode to = tree.getTo(currentNode, reference);
					if (to == null) {
						// Node ids are handed out in creation order; the returned counter must be
						// stored back in lastNodeId or the next path would reuse an id.
						createdNode += 1;
						to = new TreeStoreNode(createdNode);
						tree.addChild(currentNode, to, new QueriedStore(reference.getTargetStoreMetadata()), reference);
					}
					// Reuse the child node when another condition already walked this reference,
					// so conditions on the same path share one node and one join.
					return addToStoreTree(tree, path, condition, (currentPosition + 1), to, createdNode);
				}
			}
			// Reached only when no reference of the current store has the path segment's name; the
			// path should have been checked before parsing.
			throw new QuartetRuntimeException("Incorrect validated path: " + Arrays.toString(path));
		}

		return lastCreatedNode;
	}

	/**
	 * Add a condition to the conditions that will be evaluated during iteration
	 *
	 * @param unit
	 */
	protected void addToCursor(ICondition unit) {
		cursorConditions.add(unit);
	}

	/**
	 * Add a string element to a set mapped to a string key in a map. If the key does not exist, create the correspinding
	 * set and return <code>true</code>.
	 *
	 * @param map
	 * @param key
	 * @param element
	 * @return <code>false</code> if the key already exists and the element is already in the linked set, <code>true</code>
	 *         otherwise
	 */
	public static boolean putToMapSet(Map<String, Set<String>> map, String key, String element) {
		Set<String> set = map.get(key);
		if (set == null) {
			final HashSet<String> newSet = new HashSet<>();
			newSet.add(element);
			map.put(key, newSet);
			return true;
		} else {
			// False when the element was already present.
			return set.add(element);
		}
	}

	/**
	 * Add all the outerReferenced inferred by the structure of the query to the tree.
	 */
	protected void addOuterReferences() {
		Map<String, Set<String>> outerReferences = new HashMap<>();

		addOuterReferences(resultTree, resultTree.getRoot(), outerReferences);
		resultTree.addOuterReferences(outerReferences);
	}

	/**
	 * Add to the map of outerReferences the references needed in a node of the tree. The rootNode is never added, but all
	 * other nodes will be considered for this operation.
	 *
	 * @param tree
	 * @param node
	 * @param outerReferences
	 * @return true if this node will have all its reference set as outer joins, false otherwise.
	 */
	protected boolean addOuterReferences(IQueryStoreTree tree, ITreeStoreNode node, Map<String, Set<String>> outerReferences) {
		Collection<ITreeStoreNode> children = tree.getChildren(node);
		IQueriedStore store = tree.get(node);
		boolean allChildrenNeedOuterRef = true;
		for (ITreeStoreNode childNode : children) {
			// Recursion is post-order, so deeper references are recorded before the decision for
			// this node is returned to its parent.
			if (addOuterReferences(tree, childNode, outerReferences)) {
				putToMapSet(outerReferences, store.getStore().getName(), tree.getEdge(node, childNode).getName());
			} else {
				allChildrenNeedOuterRef = false;
			}
		}
		// A child is made an outer reference only when its whole subtree can join on default
		// records: every grandchild is outer and the default record passes every condition of this
		// node.
		return allChildrenNeedOuterRef && defaultRecordWillMatch(store.getConditions(), store);
	}

	protected boolean defaultRecordWillMatch(Collection<ICondition> cds, IQueriedStore queriedStore) {
		for (ICondition cd : cds) {
			// Only constant conditions can be checked against the default record, so outer
			// references can only be auto-detected when every condition under the tree is constant.
			if (!(cd instanceof IConstantCondition)) {
				return false;
			}
			final IConstantCondition ccd = (IConstantCondition) cd;
			if (!defaultRecordWillMatch(ccd, queriedStore)) {
				return false;
			}
		}
		return true;
	}

	protected Object getFieldDefaultValue(IStoreMetadata store, String fieldFullPath) {
		final String[] path = fieldFullPath.split("/");
		final String fieldName = path[path.length - 1];
		final int fieldIndex = store.getStoreFormat().getRecordFormat().getFieldIndex(fieldName);
		final Object defaultValue = store.getStoreFormat().getRecordFormat().getDefault(fieldIndex);
		final IDictionary<?> dic = dictionariesByStore.getDictionary(store.getId(), fieldIndex);
		if (dic != null) {
			// Dictionarized fields store a position as their default, so the real default value is
			// read back from the dictionary before comparing it with the operand.
			return dic.read((Integer) defaultValue);
		} else {
			return defaultValue;
		}
	}

	protected boolean defaultRecordWillMatch(IConstantCondition cd, IQueriedStore queriedStore) {
		final Object defautValue = getFieldDefaultValue(queriedStore.getStore(), cd.getFields()[0]);
		switch (cd.getImplementationCode()) {
		case EQ:
			if (cd.getOperand() == null) {
				return defautValue == null;
			} else {
				return cd.getOperand().equals(defautValue);
			}
		case IN:
			return QfsCollections.castToSet(cd.getOperand()).contains(defautValue);
		case AND:
			for (final ICondition scd : cd.getSubConditions()) {
				if (!(scd instanceof IConstantCondition) || !defaultRecordWillMatch((IConstantCondition) scd, queriedStore)) {
					return false;
				}
			}
			return true;
		case OR:
			for (ICondition scd : cd.getSubConditions()) {
				if (scd instanceof IConstantCondition && defaultRecordWillMatch((IConstantCondition) scd, queriedStore)) {
					return true;
				}
			}
			return false;
		case NOT:
			// NOT is true when some sub-condition fails on the default record, and false when all
			// of them pass.
			for (ICondition scd : cd.getSubConditions()) {
				if (!(scd instanceof IConstantCondition)) {
					return false;
				}
				if (!defaultRecordWillMatch((IConstantCondition) scd, queriedStore)) {
					return true;
				}
			}
			return false;
		default:
			// Do not include obscure operations for now
			return false;
		}
	}

	public boolean containsOnlyAndOrEqualInConstantCondition(ICondition cd) {
		if (!(cd instanceof IConstantCondition)) {
			return false;
		}
		final IConstantCondition ccd = (IConstantCondition) cd;
		if (ccd.getImplementationCode() != ImplementationCode.AND && ccd.getImplementationCode() != ImplementationCode.OR) {
			if (ccd.getImplementationCode() != ImplementationCode.EQ && ccd.getImplementationCode() != ImplementationCode.IN) {
				return false;
			}
			return true;
		} else {
			for (ICondition scd : ccd.getSubConditions()) {
				if (!containsOnlyAndOrEqualInConstantCondition(scd)) {
					return false;
				}
			}
			return true;
		}
	}

	protected interface IConditionMerger {
		ICondition mergeConditions(List<ICondition> conditions);
	}

	protected static abstract class AConditionMerger implements IConditionMerger {

		protected abstract IConstantCondition merge(IConstantCondition condition, IConstantCondition otherCondition);

		protected abstract boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition);

		protected abstract ICondition combineConditions(List<ICondition> conditions);

		@Override
		public ICondition mergeConditions(List<ICondition> conditions) {
			// First, group the conditions to be merged by field
			final Map<Object, Object> condsByFields = groupConditionsByFields(conditions);

			final List<ICondition> conditionsToAnd = new ArrayList<>(conditions.size());
			// Second, try to combine all the conditions to merge on the same field
			for (Map.Entry<Object, Object> entry : condsByFields.entrySet()) {
				final Object key = entry.getKey();
				if (key instanceof String) {
					// If we are not in a multi-field condition, merge and combine it

					final Object value = entry.getValue();
					if (value instanceof ICondition) {
						// If the field element is only one condition, there's nothing to merge
						conditionsToAnd.add((ICondition) value);
					} else {
						// If the field element is a list of conditions, there are some merges to do for this field
						final List<ICondition> fieldConditions = (List<ICondition>) value;
						// Conditions that could not be merged stay separate candidates and are all
						// kept.
						final List<IConstantCondition> candidateConditions = new ArrayList<IConstantCondition>(1);
						for (ICondition cond : fieldConditions) {
							if (cond instanceof IConstantCondition) {
								// Merge the condition with every candidate it can be merged with,
								// or keep it as a new candidate
								final IConstantCondition constantCond = (IConstantCondition) cond;
								final ListIterator<IConstantCondition> it = candidateConditions.listIterator();
								boolean hasMerged = false;
								while (it.hasNext()) {
									IConstantCondition candidateToMerge = it.next();
									if (canMerge(constantCond, candidateToMerge)) {
										// Every candidate it can merge with is replaced by the
										// merged form, so one condition may be folded into several
										// candidates.
										it.set(merge(constantCond, candidateToMerge));
										hasMerged = true;
									}
								}
								if (!hasMerged) {
									candidateConditions.add(constantCond);
								}
							} else {
								// The condition does not require a merge to be combined
								conditionsToAnd.add(cond);
							}
						}
						conditionsToAnd.addAll(candidateConditions);
					}
				} else {
					// If we are in a multi-field condition, just combine it as it is not mergeable together
					final Object value = entry.getValue();
					if (value instanceof ICondition) {
						// If the field element is only one condition, there's nothing to merge
						conditionsToAnd.add((ICondition) value);
					} else {
						List<ICondition> multiConditions = (List<ICondition>) value;
						conditionsToAnd.addAll(multiConditions);
					}
				}
			}
			return combineConditions(conditionsToAnd);

		}

		@SuppressWarnings("unchecked")
		protected Map<Object, Object> groupConditionsByFields(List<ICondition> conditions) {
			// Group similar conditions on the same fields: value is a condition if there is a single condition for this field,
			// a list of conditions otherwise. A condition on multiple fields is keyed by its array of fields.
			final Map<Object, Object> conditionsByField = new HashMap<>(conditions.size());
			for (final ICondition cond : conditions) {
				final String[] fields = cond.getFields();
				if (fields.length == 1) {
					addConditionByKey(fields[0], cond, conditionsByField);
				} else {
					// Array keys compare by identity, so conditions on several fields are never
					// grouped together and each keeps its own entry.
					addConditionByKey(fields, cond, conditionsByField);
				}
			}
			return conditionsByField;
		}

		protected void addConditionByKey(Object key, ICondition cond, Map<Object, Object> condMap) {
			Object currentConds = condMap.get(key);
			if (currentConds == null) {
				// A single condition is stored as is, and turns into a list only when a second one
				// arrives.
				condMap.put(key, cond);
			} else if (currentConds instanceof ICondition) {
				final List<ICondition> currentCondsList = new ArrayList<>();
				currentCondsList.add((ICondition) currentConds);
				currentCondsList.add(cond);
				condMap.put(key, currentCondsList);
			} else if (currentConds instanceof List<?>) {
				final List<ICondition> currentCondsList = (List<ICondition>) currentConds;
				currentCondsList.add(cond);
			} else {
				throw new IllegalStateException();
			}
		}

	}

	protected static class AndConditionMerger extends AConditionMerger {

		protected static IConditionMerger INSTANCE = new AndConditionMerger();

		@Override
		public boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition) {
			return condition.getImplementationCode().canMergeForAnd(otherCondition.getImplementationCode());
		}

		@Override
		public IConstantCondition merge(IConstantCondition condition, IConstantCondition otherCondition) {
			return condition.getImplementationCode().mergeForAnd(condition, otherCondition);
		}

		@Override
		protected ICondition combineConditions(List<ICondition> conditions) {
			final Iterator<ICondition> it = conditions.iterator();
			while (it.hasNext()) {
				ICondition cd = it.next();
				if (BaseConditions.isConstantCondition(cd, ImplementationCode.TRUE)) {
					// TRUE elements can be removed
					it.remove();
				} else if (BaseConditions.isConstantCondition(cd, ImplementationCode.FALSE)) {
					// One FALSE makes the whole AND false and ends the scan early.
					return BaseConditions.False();
				}
			}
			final int numConditions = conditions.size();
			if (numConditions == 0) {
				// An empty AND is TRUE.
				return BaseConditions.True();
			} else if (numConditions == 1) {
				return conditions.get(0);
			} else {
				return BaseConditions.And(conditions);
			}
		}

	}

	protected static class OrConditionMerger extends AConditionMerger {

		protected static IConditionMerger INSTANCE = new OrConditionMerger();

		@Override
		public boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition) {
			return condition.getImplementationCode().canMergeForOr(otherCondition.getImplementationCode());
		}

		@Override
		public IConstantCondition merge(IConstantCondition condition, IConstantCondition otherCondition) {
			return condition.getImplementationCode().mergeForOr(condition, otherCondition);
		}

		@Override
		protected ICondition combineConditions(List<ICondition> conditions) {
			final Iterator<ICondition> it = conditions.iterator();
			while (it.hasNext()) {
				ICondition cd = it.next();
				if (BaseConditions.isConstantCondition(cd, ImplementationCode.TRUE)) {
					// One TRUE makes the whole OR true.
					return BaseConditions.True();
				} else if (BaseConditions.isConstantCondition(cd, ImplementationCode.FALSE)) {
					// FALSE elements can be removed
					it.remove();
				}
			}
			final int numConditions = conditions.size();
			if (numConditions == 0) {
				// An empty OR is FALSE.
				return BaseConditions.False();
			} else if (numConditions == 1) {
				return conditions.get(0);
			} else {
				return BaseConditions.Or(conditions);
			}
		}

	}
}
