/*
 * Compiles a record query in a fixed order. Parameters are mapped out of the condition, and the
 * condition is parsed against the base store into a store tree plus cursor (post-filter)
 * conditions. The planner builds a plan from the tree, and each plan operation is compiled. The
 * partition selector comes from the first compiled operation that offers one. The cursor factory
 * depends on whether cursor conditions remain. All of these, plus read dictionaries and the
 * elapsed time, are bundled into a CompiledQuery. Protected factory methods let subclasses replace
 * the parser, the planning step, the cursor factory and the selector.
 */
package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.SkipNonePartitionSelector;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryVisitor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledQueryPlan;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueryPlan;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.query.plan.condition.impl.ConditionParser;
import com.selsaren.store.query.plan.impl.SimpleQueryPlanner;
import com.selsaren.store.query.plan.impl.TreeStoreNode;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.impl.Records;
import com.syvirel.fwk.IPair;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compiles record queries into executable compiled queries.
 *
 */
public class QueryCompiler implements IQueryVisitor<ICompiledQuery> {
	static final Logger logger = MessagesDatastore.getLogger(QueryCompiler.class);
	static final String LINE_SEPARATOR = System.getProperty("line.separator");
	protected final IQueryPlanner planner;
	protected final IDatastoreSchema<?,?> schema;
	
	public QueryCompiler(IQueryPlanner queryPlanner, IDatastoreSchema<?,?> schema) {
		this.schema = schema;
		planner = queryPlanner;
	}
	
	/**
	 * Uses the shared SimpleQueryPlanner instance.
	 */
	public QueryCompiler(IDatastoreSchema<?,?> schema) {
		this(SimpleQueryPlanner.INSTANCE, schema);
	}
	
	protected ConditionParser createConditionParser(IDatastoreSchema<?,?> schema, IStoreMetadata baseStore, ICondition condition, IQuery.IOuterReferencePolicy outerReferences){
		return new ConditionParser(schema, baseStore, condition, outerReferences);
	}

	protected IQueryPlan getQueryPlan(IRecordQuery recordQuery, IQueryStoreTree tree){
		return planner.getPlan(recordQuery, tree);
	}
	
	/**
	 * Only the last operation receives sizeLimit; every earlier one gets 0. For example, three
	 * operations with limit 100 compile as 0, 0, 100. visit passes the query limit only when the
	 * cursor conditions are null or empty, and otherwise passes 0, because the cursor filter runs
	 * after the plan and would drop rows from any cut made earlier. An empty plan yields a
	 * compiled plan holding only the root.
	 */
	protected ICompiledQueryPlan compile(IQueryPlan plan, ITreeStoreNode root, int sizeLimit) {
		CompiledQueryPlan compiledPlan = new CompiledQueryPlan(root);
		Iterator<IOperation> planIterator = plan.getOperations().iterator();
		while(planIterator.hasNext()){
			IOperation o = planIterator.next();
			compiledPlan.add(o.compile(planIterator.hasNext() ? 0 : sizeLimit));
		}
		return compiledPlan;
	}

	@Override
	public ICompiledQuery visit(IRecordQuery recordQuery) {
		long start = System.nanoTime();
		assert(recordQuery.getCondition() != null);

		// The mapper's completed condition, not the raw one, is what gets parsed, and the mapper
		// itself is handed on to the CompiledQuery.
		ConditionParameterMapper parameterMapper = new ConditionParameterMapper(recordQuery.getCondition());
		ICondition preparedCondition = parameterMapper.getCompletedCondition();
		String baseStoreName = recordQuery.getStoreName();
		IStoreMetadata baseStore = schema.getMetadata().getStoreMetadata(baseStoreName);

		// 1) extract the store tree +stores & conditions
		ConditionParser parser = createConditionParser(schema, baseStore, preparedCondition, recordQuery.getOuterReferencePolicy());
		// The tree may be null; step 4 then compiles against a fresh TreeStoreNode(0) as root.
		IQueryStoreTree tree = parser.getTree();

		// 2) generate query plan from the store tree
		IQueryPlan plan = getQueryPlan(recordQuery, tree);

		// 3) generate plan for the post-filter conditions
		Collection<ICondition> cursorConditions = parser.getCursorConditions();

		// Limit size if no cursor filter
		int sizeLimit = cursorConditions == null || cursorConditions.isEmpty() ? recordQuery.getLimit() : 0;

		// 4) compile plan from information on stores
		ICompiledQueryPlan compiledPlan = compile(plan, null == tree ? new TreeStoreNode(0) : tree.getRoot(), sizeLimit);

		List<String> resultFields = recordQuery.getSelectedFields();

		// The guard avoids building the plan summary string unless FINER logging is enabled.
		if(logger.isLoggable(Level.FINER)){
			logger.log(Level.FINER, "Plan for " + recordQuery + ":" + LINE_SEPARATOR + planSummary(plan));
			logger.log(Level.FINER, "Cursor conditions: " + cursorConditions);
		}

		// The selector is derived from the compiled operations using the base store's partitioning
		// and its record format.
		IPartitionSelector partitionSkipper = createPartitionSelector(
				compiledPlan,baseStore.getPartitioning(),baseStore.getStoreFormat().getRecordFormat());
      
		// The result format follows the selected fields in order, and both cursor factory branches
		// receive it.
		IByteRecordFormat resultFormat = SchemaHelper.getFormat(baseStore, resultFields);
		// 5) create cursor producer extracting the result from the partition
		ICursorFactory cursorFactory= createCursorFactory(baseStore, cursorConditions, resultFields, resultFormat);

		// 6) Create compiled class...	
		CompiledQuery compiledQuery = new CompiledQuery(recordQuery, compiledPlan, cursorFactory, partitionSkipper, parameterMapper, getReadDictionaries(baseStore, resultFields));
		// The time covers every step since entering visit, including parsing and planning,
		// truncated to whole milliseconds.
		compiledQuery.setCompilationTime(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
		return compiledQuery;
	}

	protected ICursorFactory createCursorFactory(IStoreMetadata baseStore, Collection<ICondition> cursorConditions, List<String> resultFields, IByteRecordFormat resultFormat) {
		String[] names = resultFields.toArray(new String[resultFields.size()]);
      
		ICursorFactory cursorFactory;
		// With no cursor conditions, one set of flattening instructions maps the base store
		// straight into the result fields.
		if(cursorConditions.isEmpty()){
			int[] resultFlatteningInstructions = FlattenInstructionCreator.createInstructions(baseStore,resultFields);
			return new NoConditionCursorFactory(names, resultFlatteningInstructions, resultFormat);
		} else {
			// Determine all fields that
			//			 * Are needed by the conditions
			//			 * Need no further flattening (= belong to the base store)
			//			 * Are needed post-flatten (i.e. will be part of the result)

			ICondition cursorConditionDescription = 
					cursorConditions.size() == 1 ? cursorConditions.iterator().next() : BaseConditions.And(cursorConditions);

					// Fields that the condition reads but that are not selected are appended after
					// the result fields. For example, result [a, b] with a condition on b and c
					// gives allFields [a, b, c], indexes b→1 and c→2, and requireIndexes {1, 2}.
					List<String> allFields = new LinkedList<>(resultFields);
					Map<String,Integer> fieldIndexes = new HashMap<>();
					Map<String,IDictionary<Object>> dictionaries = new HashMap<>();

					// With several cursor conditions, the description is their AND, so its fields
					// cover every condition.
					String[] requiredFields = cursorConditionDescription.getFields();
					int nextFreeIndex = resultFields.size();
					TIntSet requireIndexes = new TIntHashSet();
					for(String requiredField : requiredFields){
						int index = resultFields.indexOf(requiredField);
						if(index == -1){
							index = nextFreeIndex;
							allFields.add(requiredField);
							++nextFreeIndex;
						}
						requireIndexes.add(index);

						fieldIndexes.put(requiredField,index);
						// Dictionaries are keyed by field name and passed to the condition
						// compiler together with the index map.
						IDictionary<Object> dic = getDictionary(baseStore,requiredField);
						dictionaries.put(requiredField, dic);
					}

					// The full format lists fields in allFields order, so the indexes in
					// fieldIndexes match positions in this format.
					IRecordFormat fullFormat = SchemaHelper.getFormat(baseStore,allFields);

					ICompiledCondition cursorCondition= ConditionCompiler.compile(cursorConditionDescription,fieldIndexes,fullFormat,dictionaries);

					// The required indexes shape the two instruction arrays returned here. The
					// left and right arrays are passed to ConditionCursorFactory together with
					// both the result format and the full format.
					IPair<int[],int[]> instructions = 
							FlattenInstructionCreator.createTwoStepsInstructions(baseStore,allFields,requireIndexes);
					cursorFactory = new ConditionCursorFactory(names, instructions.getLeft(), instructions.getRight(), resultFormat, fullFormat, cursorConditionDescription, cursorCondition.createInstance(-1,ICompiledQuery.WITHOUT_PARAMETER));

		}
		return cursorFactory;
	}

	/**
	 * Get a dictionary provider for the result fields from the store specified.
	 * If field has no associated dictionary, null is returned.
	 */
	protected Records.IDictionaryProvider getReadDictionaries(IStoreMetadata baseStore,
			List<String> fieldPaths) {
		// Entries line up with fieldPaths by position, and fields without a dictionary leave a
		// null entry.
		IDictionary<?>[] dictionaries = new IDictionary<?>[fieldPaths.size()];
		for (int i = 0; i < dictionaries.length; i++) {
			dictionaries[i] = getDictionary(baseStore, fieldPaths.get(i));
		}

		return new Records.DictionaryProviderFromArray(dictionaries);
	}

	protected IDictionary<Object> getDictionary(IStoreMetadata baseStore,
			String fieldPath) {
		// Field paths are slash-separated, so a path with no slash is a single segment.
		String[] path = fieldPath.split("/");
		return SchemaHelper.getDictionary(path, baseStore, schema.getDictionaries());
	}

	/** Summary of the plan's operations, one per line. */
	protected String planSummary(IQueryPlan plan){
		// A separator goes before each summary except the first, so there is no trailing line
		// break, and an empty plan gives an empty string.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(IOperation o : plan.getOperations()){
			if(!first)
				sb.append(System.getProperty("line.separator"));
			sb.append(o.getSummary());
			first = false;
		}
		return sb.toString();
	}

	protected IPartitionSelector createPartitionSelector(ICompiledQueryPlan qp, IPartitioning baseStorePartitioning, IRecordFormat baseStoreFormat) {
		// The first non-null selector in plan order wins; if none is found, a
		// SkipNonePartitionSelector is returned.
		for(ICompiledOperation co : qp) {
			IPartitionSelector ps = co.extractPartitionSelector(baseStorePartitioning,baseStoreFormat);
			if(ps != null)
				return ps;
		}
		
		return new SkipNonePartitionSelector();
	}

}
