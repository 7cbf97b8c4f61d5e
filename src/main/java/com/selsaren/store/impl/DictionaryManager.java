package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.IStorageSpecification;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.FieldStorageSpecification;
import com.selsaren.dic.impl.FieldsGroupStorageSpecification;
import com.selsaren.dic.impl.KeyStorageSpecification;
import com.selsaren.dic.impl.OptimizedStorageSpecification;
import com.selsaren.dic.impl.ReferenceStorageSpecification;
import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;
import com.selsaren.graph.impl.DirectedGraph;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.gui.impl.JungDirectedGraphPrinter;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.Types;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IDictionaryManager}. This class analyses the set of
 * store descriptions and reference descriptions to compute
 * optimization dependencies, and create the appropriate dictionaries. A graph is then kept so
 * that the right dictionaries can be retrieved with the right additional processing (permutation,
 * etc.).
 */
public class DictionaryManager implements IDictionaryManager {

	/**
	 * Logger
	 */
	private static final Logger logger = MessagesDatastore.getLogger(DictionaryManager.class);

	/* ---- Dependencies ---- */

	/**
	 * Dependencies between storages defined as a directed graph -
	 * {@link IStorageSpecification} are nodes of the graph - Each node keeps the mapping between
	 * an {@link IStorageSpecification} and the dictionaries associated to this specification.
	 *
	 */
	protected final IDirectedGraph<IStorageSpecification, List<IWritableDictionary<?>>, Relation> dependencies;

	/**
	 * Groups dependencies between storages defined as a directed graph -
	 * {@link IStorageSpecification} are nodes of the graph - Each node keeps the mapping between
	 * an {@link IStorageSpecification} and the group dictionary factory associated to this specification.
	 *
	 */
	protected final IDirectedGraph<IStorageSpecification, IPartitionDictionaryFactory<IWritableDictionary<?>>, Relation> groupDependencies;

	/**
	 * Dictionary factory
	 */
	protected final IDictionaryFactory dictionaryFactory;


	/**
	 * Map <store name, store description>
	 */
	protected final Map<String, IStoreDescription> storesDescriptions;

	/**
	 * Constructor.
	 *
	 * @param dictionaryFactory
	 *            must not be <code>null</code>.
	 */
	public DictionaryManager(IDictionaryFactory dictionaryFactory) {
		this.dictionaryFactory = dictionaryFactory;
		this.dependencies = new DirectedGraph<>();
		this.groupDependencies = new DirectedGraph<>();
		this.storesDescriptions = new HashMap<>();
	}

	@Override
	public void setup(
			Collection<? extends IStoreDescription> stores,
			Collection<? extends IReferenceDescription> referencesDescriptions) {
		// Create specifications
		logger.log(Level.FINE, "Creating storage specifications from descriptions...");

		// Optimizations
		Set<IStorageSpecification> optimizationSpecifications = new HashSet<>();
		for (IStoreDescription store: stores) {
			this.storesDescriptions.put(store.getName(), store);
			// Add storage specifications initialized from the indexation descriptions.
			if (store.getOptimizationDescriptions() != null) {
				for (IOptimizationDescription optimization : store.getOptimizationDescriptions()) {
					List<String> fieldsNames = optimization.getFieldsNames();
					IStorageSpecification toWrap;
					if (fieldsNames.size() == 1) {
						final String name = optimization.getFieldsNames().iterator().next();
						toWrap = new FieldStorageSpecification(store, name);
					} else {
						toWrap = new FieldsGroupStorageSpecification(store, optimization.getFieldsNames());
					}
					optimizationSpecifications.add(new OptimizedStorageSpecification(
							toWrap,
							optimization.getType()));
				}
			}
		}

		// Stores and joins
		Set<IStorageSpecification> storesAndJoinsSpecifications = new HashSet<>();
		for (IStoreDescription store : stores) {
			// Add storage specifications initialized from the store descriptions.
			storesAndJoinsSpecifications.addAll(extractStorageSpecifications(store));
		}

		// References
		for (IReferenceDescription join : referencesDescriptions) {
			// Join field
			storesAndJoinsSpecifications.add(new ReferenceStorageSpecification(this.storesDescriptions.get(join.getOwnerStore()), join));
			// Each join adds a spec on both its owner and its target store. findRelation links
			// these two specs as SAME, so both sides end up sharing a dictionary.
			storesAndJoinsSpecifications.add(new ReferenceStorageSpecification(this.storesDescriptions.get(join.getTargetStore()), join));
		}

		// Process descriptions, creating relations based on these descriptions.
		logger.log(Level.FINE, "Merging indexes and stores descriptions...");
		Collection<IStorageSpecification> specifications = 
					mergeSpecifications(storesAndJoinsSpecifications, 
										optimizationSpecifications);
		
		// Add specifications to graph
		for (IStorageSpecification specification : specifications) {
			// Nodes start with no dictionaries; createDictionaries fills the values in later.
			this.dependencies.addNode(specification, null);
		}

		// Connect storage specifications
		logger.log(Level.FINE, "Connecting descriptions...");
		Iterator<IStorageSpecification> iit = specifications.iterator();
		// Every ordered pair is tested, so the graph gets edges in both directions, for example
		// SUB one way and SUPER back.
		while (iit.hasNext()) {
			IStorageSpecification si = iit.next();
			Iterator<IStorageSpecification> jit = specifications.iterator();
			while (jit.hasNext()) {
				IStorageSpecification sj = jit.next();
				if (si == sj)
					continue;

				Relation r = findRelation(si, sj);
				if (r.getType() != Relation.Type.NONE) {
					logger.log(Level.FINE, "Relation between " + si + " and " + sj + ": " + r);
					this.dependencies.setEdge(si, sj, r);
				}
			}
		}

		// Propagate dictionary requirements
		logger.log(Level.FINE, "Propagating dictionarization...");
		boolean hasModifiedGraph;
		do {
			hasModifiedGraph = false;
			for (IStorageSpecification specification: dependencies.keySet()) {
				// Restart the scan after every change: moveKey replaces a node in the graph, so
				// the key set being iterated can no longer be trusted. The loop ends once a full
				// pass changes nothing.
				hasModifiedGraph = propagateDictionarization(specification);
				if (hasModifiedGraph)
					break;
			}
		} while (hasModifiedGraph);

		// Create the necessary dictionaries
		logger.log(Level.FINE, "Creating dictionaries...");
		createDictionaries();
	}

	protected void createDictionaries() {
		// Find same dictionary groups
		Map<Set<IStorageSpecification>, DictionaryParameters> sameDictionaryGroups = new HashMap<>();
		// Multi-field specs are never a seed for a shared group. They are only reached through
		// their single-field members and get group dictionaries later.
		nextSpec:
		for (IStorageSpecification spec : this.dependencies.keySet()) {
			if (spec.getStoreFields().size() > 1)
				continue;

			// If this specification is part of an already found group, skip it
			for (Set<IStorageSpecification> sameDictionaryGroup : sameDictionaryGroups.keySet()) {
				if (sameDictionaryGroup.contains(spec))
					continue nextSpec;
			}

			// Create group of dictionaries that should be shared
			IPair<Set<IStorageSpecification>, DictionaryParameters> dicoGroup = createDictionaryGroup(spec);
			Set<IStorageSpecification> haveSameDictionary = dicoGroup.getLeft();
			DictionaryParameters params = dicoGroup.getRight();

			assert !haveSameDictionary.isEmpty();
			sameDictionaryGroups.put(haveSameDictionary, params);
		}

		logger.log(Level.FINE, sameDictionaryGroups + " dictionary groups found.");

		// Create the dictionary for each same dictionary group
		for (Entry<Set<IStorageSpecification>, DictionaryParameters> sameDictionaryGroupEntry : sameDictionaryGroups.entrySet()) {
			Set<IStorageSpecification> sameDictionaryGroup = sameDictionaryGroupEntry.getKey();
			DictionaryParameters parameters = sameDictionaryGroupEntry.getValue();
			if (sameDictionaryGroup.size() > 1) {
				// Create shared dictionary
				logger.log(Level.FINE, "Creating dictionary for group of size " + sameDictionaryGroup.size() + " (" + sameDictionaryGroup + ")");
				// One list instance is shared by every member, so all single-field specs of the
				// group point to the very same dictionary.
				List<IWritableDictionary<?>> dictionary = Collections.singletonList(this.dictionaryFactory.createSingle(parameters.getType(), parameters.getAllocationSettings()));
				for (IStorageSpecification spec : sameDictionaryGroup) {
					// Only single field storage specifications are potentially related to dictionaries
					if (spec.getStoreFields().size() == 1)
						this.dependencies.put(spec, dictionary);
				}
			} else {
				// Create indexed field
				IStorageSpecification spec = sameDictionaryGroup.iterator().next();
				// A spec that shares nothing only gets its own dictionary when its optimization
				// asks for one; otherwise its value stays null.
				if (spec.getOptimization().requireDictionary()) {
					logger.log(Level.FINE, "Creating dictionary for dictionarized field " + sameDictionaryGroup);
					List<IWritableDictionary<?>> dictionary = Collections.singletonList(this.dictionaryFactory.createSingle(parameters.getType(), parameters.getAllocationSettings()));
					this.dependencies.put(spec, dictionary);
				}
			}
		}

		// Handle sub dictionary relations by creating the corresponding group dictionary
		IDirectedGraph<IStorageSpecification, List<IWritableDictionary<?>>, Relation> subDependencies =
				this.dependencies.filterEdges(r -> r.getType() == Relation.Type.SUB);

		DirectedGraphVisitOrganizer<IStorageSpecification, List<IWritableDictionary<?>>, Relation> vo = new DirectedGraphVisitOrganizer<>();

		final Map<String, Map<List<IWritableDictionary<?>>, IPartitionDictionaryFactory<IWritableDictionary<?>>>> createdGroups = new HashMap<>();
		try {
			// A DIRECT visit over the SUB-only graph handles a multi-field spec after its
			// sub-specs, whose dictionaries must already be in dependencies. That order is why
			// parallel execution is refused.
			vo.accept(subDependencies, new IDirectedGraphVisitor<IStorageSpecification, List<IWritableDictionary<?>>, Relation>() {
				@Override
				public boolean supportsParallelExecution() {
					return false;
				}

				@Override
				public void visit(IStorageSpecification spec, List<IWritableDictionary<?>> value) throws VisitException {
					if (spec.getStoreFields().size() <= 1)
						return;

					// One slot per field of the spec, filled by position through each SUB edge's
					// mapping. Example: sub-spec fields (b) with mapping [1] fills slot 1.
					List<IWritableDictionary<?>> subDics = Arrays.asList(new IWritableDictionary<?>[spec.getStoreFields().size()]);
					for (final Entry<IStorageSpecification, Relation> deps : subDependencies.getEdgesTo(spec).entrySet()) {
						final IStorageSpecification subSpec = deps.getKey();
						final boolean singleDic = subSpec.getStoreFields().size() == 1;
						final List<IWritableDictionary<?>> subDic = DictionaryManager.this.dependencies.get(subSpec);
						Relation r = deps.getValue();
						if (singleDic) {
							assert r.getMapping().length == 1 : "The mapping size must be one for single sub dictionary: " + r.toString();
							assert r.getMapping()[0] >= 0 : r.toString();
							subDics.set(r.getMapping()[0], subDic.get(0));
						} else {
							for (int i = 0; i < r.getMapping().length; ++i) {
								int m = r.getMapping()[i];
								assert m >= 0 : r.toString();
								subDics.set(m, subDic.get(i));
							}
						}
					}

					List<IWritableDictionary<?>> subDicsList = new ArrayList<>(subDics);
					// This branch can only happen with one field, yet the earlier check returns
					// for specs with fewer than two fields. So every spec that gets this far takes
					// the group branch.
					if (subDics.size() == 1) {
						// This is a "sub" relation, we can safely reuse the dictionary of the subspec
						DictionaryManager.this.dependencies.put(spec, subDicsList);
						return;
					} else {
						// More than one sub dictionary, create a group dictionary
						String storeName = spec.getStore().getName();
						if (!createdGroups.containsKey(storeName)) {
							createdGroups.put(storeName, new HashMap<>());
						}
						Map<List<IWritableDictionary<?>>, IPartitionDictionaryFactory<IWritableDictionary<?>>> storeDictionaries = createdGroups.get(storeName);
						int[] mapping = new int[subDics.size()];
						// The groups are kept per store and keyed by their ordered list of
						// sub-dictionaries. A permutation of an existing key is matched, with
						// mapping[i] = index in subDicsList of key[i].
						List<IWritableDictionary<?>> permutatedKey = findFirstMatchingPermutation(storeDictionaries, subDicsList, mapping, new IRejectProcedure<IPartitionDictionaryFactory<IWritableDictionary<?>>>() {
							@Override
							public boolean reject(IPartitionDictionaryFactory<IWritableDictionary<?>> toTest) {
								return toTest == null; }
						});

						// Create a group and register it if we have not created it before
						IPartitionDictionaryFactory<IWritableDictionary<?>> group = storeDictionaries.get(subDics);
						// No matching key means this ordering is new, so a fresh point dictionary
						// is created over the sub-dictionaries in field order.
						if (permutatedKey == null) {
							// No permutation exist, just create the dictionary
							group = dictionaryFactory.createPointDictionary(spec.shouldCompress(), subDics.toArray(new IWritableDictionary<?>[subDics.size()]));
							storeDictionaries.put(subDicsList, group);
						} else {
							// Permutation exist
							if (!permutatedKey.equals(subDicsList)) {
								// They are not equal, we need to register permutation
								group = dictionaryFactory.createPointPermutationDictionary(storeDictionaries.get(permutatedKey), mapping);
								storeDictionaries.put(subDicsList, group);
							}
						}
						DictionaryManager.this.dependencies.put(spec, subDicsList);
						DictionaryManager.this.groupDependencies.put(spec, group);
					}
				}
			}, VisitDirection.DIRECT);
		} catch (VisitException e) {
			throw new QuartetRuntimeException("Could not visit specifications to create dictionary groups", e);
		}
	}

	protected IPair<Set<IStorageSpecification>, DictionaryParameters> createDictionaryGroup(IStorageSpecification spec) {
		// Create group of dictionaries that should be shared
		Map<IStorageSpecification, TIntSet> haveSameDictionary = new HashMap<>();
		DictionaryParameters params = new DictionaryParameters();
		addToSameDictionaryGroup(haveSameDictionary, spec, 0, params);
		return new Pair<>(haveSameDictionary.keySet(), params);
	}


	/**
	 * @param lists
	 *            the candidate lists, with their associated values
	 * @param toMatch
	 *            the list to match
	 * @param mapping
	 *            an array to store mapping which is filled if a permutation is found
	 * @param reject
	 *            rejects the candidates whose value should not be considered
	 * @return the first candidate list that is a permutation of toMatch and is not rejected, null otherwise
	 */
	protected <T, V> List<T> findFirstMatchingPermutation(Map<List<T>, V> lists, List<T> toMatch, int[] mapping, IRejectProcedure<V> reject) {
		for (Map.Entry<List<T>, V> entry : lists.entrySet()) {
			final List<T> list = entry.getKey();
			if (!reject.reject(entry.getValue()) && isPermutation(list, toMatch, mapping))
				return list;
		}
		return null;
	}

	/**
	 * @param list1
	 *            the first list
	 * @param list2
	 *            the second list
	 * @param mapping
	 *            an array to store mapping which is filled if permutation exists
	 * @return boolean if list have the same components
	 */
	protected <T> boolean isPermutation(List<T> list1, List<T> list2, int[] mapping) {
		// mapping must hold at least list1.size() entries. It may be partly written even when
		// false is returned.
		if (list1.size() != list2.size())
			return false;

		for (int i = 0; i < list1.size(); ++i) {
			// indexOf returns the first match, so duplicate elements map to one index. Example:
			// [x,y] against [y,x] gives [1,0].
			mapping[i] = list2.indexOf(list1.get(i));
			if (mapping[i] == -1)
				return false;
		}
		return true;
	}


	/**
	 * Grows the group of specs that must share one dictionary, starting from the field at the
	 * given position of the spec. The group keeps, for each spec, the field positions already
	 * reached, and parameters merges the type and allocation settings of every field met.
	 */
	protected void addToSameDictionaryGroup(Map<IStorageSpecification, TIntSet> group, IStorageSpecification specification, int position, DictionaryParameters parameters) {
		// If this spec contains a field that has been visited, we stop here
		TIntSet visitedField = group.get(specification);
		if (visitedField == null) {
			visitedField = new TIntHashSet();
			group.put(specification, visitedField);
		}
		// The same spec can be reached again at the same field position through several paths or
		// cycles. Returning here ends the recursion and keeps the group from growing twice.
		if (visitedField.contains(position))
			return;
		visitedField.add(position);

		// If this spec has a field we compute the parameters
		final String fieldName = specification.getFieldName();
		if (fieldName != null) {
			// Compute parameters for this dictionary group
			int type = specification.getFieldType();
			IAllocationSettings allocationSettings = specification.getStore().getField(fieldName).getAllocationSettings();

			parameters.integrateType(type);
			if (allocationSettings != null) {
				parameters.integrateAllocationSettings(allocationSettings); // Only update allocation settings when specified.
			}
		}

		// We look for possible entry points for other groups
		for (Entry<IStorageSpecification, Relation> entry : dependencies.getEdgesFrom(specification).entrySet()) {
			Relation r = entry.getValue();
			IStorageSpecification next = entry.getKey();
			switch (r.getType()) {
			case PERMUTATION:
				assert specification.getStoreFields().size() > 1;
			case SUB:
				// PERMUTATION falls through to SUB on purpose: both carry a mapping with no -1
				// entries, so the field at this position maps directly to its position in the next
				// spec.
				addToSameDictionaryGroup(group, next, r.getMapping()[position], parameters);
				break;
			case SAME:
				addToSameDictionaryGroup(group, next, position, parameters);
				break;
			case SUPER:
				// A SUPER mapping holds -1 for fields of this spec that are absent from the
				// smaller target. Those fields do not continue into it.
				int newPos = r.getMapping()[position];
				if (newPos != -1)
					addToSameDictionaryGroup(group, next, newPos, parameters);
				break;
			default:
			}
		}
	}

	protected boolean propagateDictionarization(IStorageSpecification from) {
		boolean fromReq = from.getOptimization().requireDictionary();
		if (!fromReq)
			return false;

		for (Entry<IStorageSpecification, Relation> entry : dependencies.getEdgesFrom(from).entrySet()) {
			final Relation relation = entry.getValue();
			final IStorageSpecification to = entry.getKey();
			// Only SUB edges, or SAME/PERMUTATION edges leaving a multi-field spec, push the
			// requirement on. A dictionarized group needs a dictionary on each of its sub-fields,
			// and a spec that already requires one is skipped, so each spec is promoted at most
			// once.
			if ((relation.getType() == Relation.Type.SUB || ((relation.getType() == Relation.Type.SAME || relation.getType() == Relation.Type.PERMUTATION) && from.getStoreFields().size() > 1)) && !to.getOptimization().requireDictionary()) {
				logger.log(Level.FINE, "Propagating dictionary requirement from " + from + " to " + to);

				// Replace 'to' by a specification optimized with DICTIONARY
				IStorageSpecification indexedTo = new OptimizedStorageSpecification(to, IOptimizationDescription.Optimization.DICTIONARY);
				// The node is rekeyed in place, keeping its edges, so the spec now reports
				// DICTIONARY for later passes and for createDictionaries.
				this.dependencies.moveKey(to, indexedTo);
				return true;
			}
		}

		return false;
	}

	protected void printDependenciesGraph(String title) {
		String graphTitle = title == null ? "Dictionary manager" : title;

		JungDirectedGraphPrinter<IStorageSpecification, List<IWritableDictionary<?>>, Relation> gp = new JungDirectedGraphPrinter<>(false);

		gp.setEdgeLabelTransformer(new Function<Relation, String>() {
			@Override
			public String apply(Relation r) {
				StringBuilder sb = new StringBuilder();
				sb.append(r.getType().toString());
				int[] mapping = r.getMapping();
				if (mapping != null) {
					sb.append(" ");
					sb.append(Arrays.toString(mapping));
				}
				return sb.toString();
			}
		});

		gp.setVertexFillPaintTransformer(new Function<IPair<IStorageSpecification, List<IWritableDictionary<?>>>, Paint>() {
			@Override
			public Paint apply(IPair<IStorageSpecification, List<IWritableDictionary<?>>> p) {
				// The colour comes from the store name's hash, so all specs of a store get the
				// same fill.
				return new Color(p.getLeft().getStore().getName().toUpperCase().hashCode());
			}
		});

		gp.print(graphTitle, this.dependencies);
	}

	/* ---- IDictionaryManager ---- */

	@Override
	public IWritableDictionary<?> getFieldDictionary(String storeName, String fieldName) {
		for (Map.Entry<IStorageSpecification, List<IWritableDictionary<?>>> entry : this.dependencies.entrySet()) {
			IStorageSpecification spec = entry.getKey();
			if (spec.getStore().getName().equals(storeName)
					&& spec.getFieldName() != null
					&& spec.getFieldName().equals(fieldName)) {
				// A null value means this field has no dictionary; that is not an error.
				if (entry.getValue() == null) {
					return null;
				}
				assert entry.getValue().size() == 1;
				return entry.getValue().get(0);
			}
		}
		return null;
	}

	@Override
	public IPartitionDictionaryFactory<IWritableDictionary<?>> getGroupDictionaryFactory(String storeName, String[] fieldNames) {
		for (final Map.Entry<IStorageSpecification, IPartitionDictionaryFactory<IWritableDictionary<?>>> entry : this.groupDependencies.entrySet()) {
			// Checked inside the loop, so with no group registered at all, null comes back even
			// for a single field name.
			if (fieldNames.length <= 1)
				throw new IllegalStateException("Group dictionaries can only be retrieved when there is more than one field. Use getFieldDictionary instead.");
			final IStorageSpecification spec = entry.getKey();
			// Field order matters: names must match the spec's field list position for position.
			// Permuted orders have their own entries after createDictionaries.
			if (spec.getStore().getName().equals(storeName) && spec.getStoreFields() != null && Arrays.equals(spec.getStoreFields().toArray(), fieldNames)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/* ---- Utils ---- */

	protected static Collection<IStorageSpecification> extractStorageSpecifications(IStoreDescription store) {
		Collection<IStorageSpecification> specs = new LinkedList<>();
		if (!store.getKeyFields().isEmpty()) {
			specs.add(new KeyStorageSpecification(store));
		}
		for (IFieldDescription field : store.getFields()) {
			specs.add(new FieldStorageSpecification(store, field.getName()));
		}
		return specs;
	}

	/**
	 * Merge indexed fields and non indexed fields
	 * 
	 * @param unoptimized specification generated by the store and indices (on fully queried stores)
	 * @param optimized specification generated by indexation descriptions
	 */
	protected static Collection<IStorageSpecification> mergeSpecifications(Collection<IStorageSpecification> unoptimized,
			Collection<IStorageSpecification> optimized) {
		Collection<IStorageSpecification> result = new LinkedList<>();

		// Sorting out not indexed fields
		Map<String, /*storeName*/ Map<String, /*fieldName*/ IStorageSpecification>> toMerge = new HashMap<>();
		for (IStorageSpecification spec : unoptimized) {
			// If it's for full store, always add in result
			if (spec.getFieldName() == null) {
				result.add(spec);
			} else {
				// A map <Store Name, Fields TO BE optimized> is built, to be filled with indexed fields
				Map<String, IStorageSpecification> fieldsInStore = toMerge.get(spec.getStore().getName());
				if (fieldsInStore == null) {
					fieldsInStore = new HashMap<>();
					toMerge.put(spec.getStore().getName(), fieldsInStore);
				}
				fieldsInStore.put(spec.getFieldName(), spec);
			}
		}
		
		// Filling with optimized fields
		for (IStorageSpecification ispec : optimized) {
			// Always add a Group field (more than one field in storage specification)
			if (ispec.getFieldName() == null) {
				result.add(ispec);
			} else {
				// Get the previously not indexed fields
				String indexationStoreName = ispec.getStore().getName();
				Map<String, IStorageSpecification> existingSpecification = toMerge.get(indexationStoreName);
				if (existingSpecification == null) {
					// An optimization for a store that has no field specs, whether unknown or
					// fieldless, is rejected.
					throw new ConfigurationException("Trying to define an indexation on an unexisting store: '"
							+ indexationStoreName + "'",
							"Define this indexation on an existing store : " + toMerge.keySet().toString());
				}
				// Get the filed name for the current optimization description
				String indexationFieldName = ispec.getFieldName();
				// Each optimized field spec replaces the plain spec for the same field. A null
				// previous value means the field is not in the store.
				IStorageSpecification nonIndexedSpecification = existingSpecification.put(indexationFieldName, ispec);
				if (nonIndexedSpecification == null)
					throw new ConfigurationException("Trying to define an indexation in store '" + indexationStoreName
							+ "' on an unexisting field '" + indexationFieldName + "'",
							"Defined this indexation on an existing field : " + ispec.getStore().getFields());
			}
		}

		// Whatever is left here is either the optimized replacement or the plain field spec, one
		// per field.
		for (Map<String, IStorageSpecification> byStore : toMerge.values()) {
			result.addAll(byStore.values());
		}

		return result;
	}

	/* ---- Utilities ---- */

	protected static class Relation {
		public static enum Type {
			NONE, SAME, SUB, SUPER, PERMUTATION
		};

		final Type type;
		final int[] mapping;

		public int[] getMapping() {
			return mapping;
		}

		public Relation(Type type, int mapping) {
			this(type, new int[] { mapping });
		}

		public Relation(Type type, int[] mapping) {
			this.type = type;
			this.mapping = mapping;
		}

		public static Relation none() {
			return new Relation(Type.NONE, null);
		}

		public static Relation same() {
			return new Relation(Type.SAME, null);
		}

		public Type getType() {
			return type;
		}

		@Override
		public String toString() {
			return "Relation [" + type + " mapping=" + Arrays.toString(mapping) + "]";
		}
	}

	protected static class DictionaryParameters {
		Integer type = null;
		IAllocationSettings allocationSettings = null;

		protected void integrateType(int t) {
			if (type == null){
				type = t;
				return;
			}
			
			if(!Types.isNullable(type) && Types.isNullable(t)) {
				type = Types.setNullable(type);
			}
			
			// Fields in one group may differ only in nullability, which widens to nullable above.
			// Content type, array-ness and primitiveness must match.
			if (Types.getContentType(type) != Types.getContentType(t)
					|| Types.isArray(type) != Types.isArray(t)
					|| Types.isPrimitive(type) != Types.isPrimitive(t)) {
				throw new QuartetRuntimeException("Field with different types share the same dictionary.");
			}
		}

		protected void integrateAllocationSettings(IAllocationSettings allocationSettings) {
			if (this.allocationSettings == null) {
				this.allocationSettings = allocationSettings;
			} else {
				// When the settings differ, the larger vector block size wins.
				if (this.allocationSettings.getVectorBlockSize() < allocationSettings.getVectorBlockSize())
					this.allocationSettings = allocationSettings;
			}
		}
		
		protected IAllocationSettings getAllocationSettings() {
			return this.allocationSettings;
		}

		protected int getType() {
			// Unboxes the field; this throws NullPointerException if no type was ever integrated.
			return type;
		}
	}

	protected static interface IRejectProcedure<T> {
		boolean reject(T value);
	}

	protected Relation findRelation(IStorageSpecification from, IStorageSpecification to) {
		// Specs on different stores are related only when they stand for the same reference
		// description object, compared by identity, so both ends of a join share a dictionary.
		if (!from.getStore().getName().equals(to.getStore().getName())) {
			if (from.getReference() != null && from.getReference() == to.getReference()) {
				return Relation.same();
			} else
				return Relation.none();
		}

		// mapping[i] is the index in 'to' of the i-th field of 'from', or -1 if absent. Example:
		// from (a,b), to (b,c) gives [-1,0], which is SUPER since every field of 'to' is covered.
		final int[] mapping = new int[from.getStoreFields().size()];

		int i = 0;
		int fieldsInCommon = 0;
		for (final String fieldName : from.getStoreFields()) {
			int v = to.getStoreFields().indexOf(fieldName);
			if (v != -1)
				++fieldsInCommon;
			mapping[i++] = v;
		}

		// isSub: all of from's fields are in 'to'; isSuper: all of to's fields are in 'from'. Both
		// true means the same field set, which is SAME for one field or PERMUTATION for several.
		boolean isSub = fieldsInCommon == mapping.length;
		boolean isSuper = fieldsInCommon == to.getStoreFields().size();

		if (isSub) {
			if (isSuper) {
				if (mapping.length == 1) {
					return Relation.same();
				} else {
					return new Relation(Relation.Type.PERMUTATION, mapping);
				}
			} else {
				return new Relation(Relation.Type.SUB, mapping);
			}
		} else {
			if (isSuper) {
				return new Relation(Relation.Type.SUPER, mapping);
			} else {
				return Relation.none();
			}
		}
	}

	
	/**
	 * {@link JmxChildren} provides the child list for JMX. 
	 * @return children paths
	 */
	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> monitoredComponents = new HashMap<>();

		for (final Map.Entry<IStorageSpecification, List<IWritableDictionary<?>>> entry : this.dependencies.entrySet()) {
			IStorageSpecification storage = entry.getKey();
			if (storage.getFieldType() != 0) {
				List<IWritableDictionary<?>> dics = entry.getValue();
				if (dics != null) {
					for (IWritableDictionary<?> dic : dics) {
						// Keyed by the spec's text, so when several dictionaries are in the list,
						// only the last one stays.
						monitoredComponents.put(storage.toString(), dic);
					}
				}
			}
		}

		return monitoredComponents;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder builder = new MemoryStatisticBuilder();
		final Map<IWritableDictionary<?>, Integer> map = new IdentityHashMap<>();
		for (final Map.Entry<IStorageSpecification, List<IWritableDictionary<?>>> entry : dependencies.entrySet()) {
			final List<IWritableDictionary<?>> dics = entry.getValue();
			IStorageSpecification storage = entry.getKey();
			// Key and reference specs are left out of the statistic. Dictionaries are counted by
			// identity once only, since group members share the same instance.
			if (dics == null || storage instanceof KeyStorageSpecification || storage instanceof ReferenceStorageSpecification)
				continue;
			for (IWritableDictionary<?> dic : dics) {
				if (!map.containsKey(dic)) {
					IMemoryStatisticBuilder childBuilder = new MemoryStatisticBuilder();
					childBuilder.withChild(dic.getMemoryStatistic()).withName(storage.toString()).withAttribute("class", dic.getClass().getName()).withCreatorClass(getClass());
					if (storage.getStoreFields() != null) {
						childBuilder.withAttribute("fieldNames", storage.getStoreFields().toArray(new String[0])).withAttribute("store", storage.getStore().getName());
					}
					childBuilder.withAttribute("storageSpecification", storage.toString()).withAttribute("size", dic.size()).withAttribute("order", dic.getOrder()).withName("Dictionary");
					map.put(dic, 0);
					builder.withChild(childBuilder.build());
				}
			}
		}
		return builder.withName(DictionaryManager.class.getSimpleName()).withCreatorClass(getClass()).build();
	}
}
