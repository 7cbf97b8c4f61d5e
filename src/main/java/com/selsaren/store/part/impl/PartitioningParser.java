package com.selsaren.store.part.impl;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parse store partitionings
 */
public class PartitioningParser {
	/** Logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(PartitioningParser.class);

	/**
	 * Check the references in a graph of the store schema describe correct root path chunk location
	 * (That references are referencing "from" the parent store).
	 * Checks include: 
	 *  - the references implies children store partitioning.
	 *  - all fields of the child store partitioning are mapped by each reference
	 *    to fields of the parent store partitioning.
	 *  - the numa selector of the child store is implied by the one of the parent store (only logged).
	 *
	 * @param graph
	 */
	public static void validateFromReferences(IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> graph) {
		// Each edge collection groups every reference from one owner to one target, so the pair of
		// stores is checked once, using all its references.
		for (Collection<IMultiVersionReference> refs : graph.getEdges()) {
			// refs is the collection of references between parent and chilren
			// We need only one to get the parent and child store
			IMultiVersionReference first = refs.iterator().next();
			IMultiVersionStore owner = first.getOwner();
			IMultiVersionStore target = first.getTarget();

			String ownerName = owner.getMetadata().getName();
			String targetName = target.getMetadata().getName();
			IPartitioning targetPartitioning = target.getMetadata().getPartitioning();
			IPartitioning ownerPartitioning = owner.getMetadata().getPartitioning();

			// Some initialization and shortcuts for trivial checks
			if (targetPartitioning.getCardinality() == 1) {
				continue;
			} else if (ownerPartitioning.getCardinality() == 1) {
				throw new ConfigurationException(
						"Store " + owner.getMetadata().getName() + " is not partitioned but references partitioned store " + targetName + ".",
						"Partition " + ownerName + ".");
			}

			// Get the NUMA selectors of each stores
			INumaNodeSelector ownerSelector = owner.getMetadata().getNumaSelector();
			INumaNodeSelector targetSelector = target.getMetadata().getNumaSelector();

			// Get the owner and target partitioning fields
			TIntCollection ownerPartitioningFields = new QIntSet(-1);
			ownerPartitioningFields.addAll(ownerPartitioning.getPartitioningFields());
			int[] targetPartitioningFields = targetPartitioning.getPartitioningFields();

			// Initialize variable used to check the references and numa selector
			// (numa-selector validation depends on all the references)
			TIntIntMap allFieldMapping = null;
			boolean targetSelectorImpliesOwner = false;

			// Iterate on all references to validate each of them
			for (IMultiVersionReference ref : refs) {
				// Get the referenced fields
				int[] ownerRefFields = ref.getMetadata().getOwnerFields();
				int[] targetRefFields = ref.getMetadata().getTargetFields();

				// Get the field mapping
				TIntIntMap fieldMapping = createFieldMapping(ownerRefFields, targetRefFields);
				// The mapping of the first reference is reused and then overwritten by later ones,
				// so where two references map the same owner field, the last one wins.
				if (allFieldMapping == null) {
					allFieldMapping = fieldMapping;
				} else {
					allFieldMapping.putAll(fieldMapping);
				}

				// Check reference includes the partitioning of the child store
				if (!targetPartitioning.isImpliedBy(ownerPartitioning, fieldMapping)) {
					throw new ConfigurationException(
							"Store " + target.getMetadata().getName() + " has partitioning not implied by the partitioning of referencing store " + ownerName + ".",
							"Include in partitioning of " + ownerName + " fields that are mapped to the fields of the partitioning of " + targetName + " via the reference "
									+ ref.getMetadata().getName() + ".");
				}

				// Check whether the owner numa selector is implied by the target one
				if (ownerSelector.isImpliedBy(targetSelector, createFieldMapping(targetRefFields, ownerRefFields))) {
					targetSelectorImpliesOwner = true;
				}

				// Check all partitioning fields of the referenced store are used in the reference
				// and mapped to partitioning fields of the owner store
				for (int targetPartitioningField : targetPartitioningFields) {
					boolean usedInRef = false;
					// Only the first position of the target field in the reference is checked.
					for (int i = 0; i < targetRefFields.length; i++) {
						if (targetRefFields[i] == targetPartitioningField) {
							usedInRef = true;
							int ownerField = ownerRefFields[i];
							if (!ownerPartitioningFields.contains(ownerField)) {
								throw new ConfigurationException(
										"Partitioning on store " + target.getMetadata().getName() + " includes field " + targetPartitioningField + " mapped to field "
												+ ownerField + " of store " + ownerName + " which is not part of partitioning.",
										"Add field " + ownerField + " of store " + ownerName + " to its partitioning.");
							}
							break;
						}
					}
					if (!usedInRef) {
						throw new ConfigurationException(
								"Partitioning on store " + targetName + " includes field " + targetPartitioningField + " not included in the target fields of reference "
										+ ref.getMetadata().getName() + ".",
								"Remove this field from partitioning.");
					}
				}
			}

			// Check the numa selector of the child store is implied by the one of the parent store
			if (!targetSelector.isImpliedBy(ownerSelector, allFieldMapping)) {
				LOGGER.log(
						Level.INFO,
						"Store " + targetName + "'s NUMA selector is not implied by the selector of the referencing store " + ownerName +
								". Two partitions of store " + ownerName + "  on the same NUMA node may reference two partitions of store " +
								targetName + " that are NOT on the same NUMA node."
						);
			}
			if (!targetSelectorImpliesOwner) {
				LOGGER.log(
						Level.INFO,
						"Store " + ownerName + "'s NUMA selector is not implied by the selector of the referenced store " + targetName +
								". Partitions of store " + targetName + "may be referenced by partitions of " + ownerName +
								" located on different NUMA nodes.");
			}
		}
	}

	/**
	 * Create a field mapping, that is a mapping of (ownerFields[i] -> targetFields[i]).
	 * @param ownerFields
	 * @param targetFields
	 * @return the field mapping
	 */
	public static TIntIntMap createFieldMapping(int[] ownerFields, int[] targetFields) {
		// A capacity of 10, load factor 0.5 and no-entry key and value -1 make a missing field
		// read as -1. Only targetFields' length is iterated, so ownerFields must be at least that
		// long.
		TIntIntMap mapping = new TIntIntHashMap(10, 0.5f, -1, -1);
		for (int i = 0; i < targetFields.length; i++) {
			mapping.put(ownerFields[i], targetFields[i]);
		}
		return mapping;
	}

	/**
	 * Parse the partitioning expression of a store.
	 * <br>
	 * <code> EXPRESSION ::= (PREFIX?"("FIELD_NAME")")+ <br>
	 * PREFIX ::= "" | "hash" | "hashPP" where PP is an int. </code><br>
	 * <p>
	 * Example of partitioning: size|hash4(side)|owner <br>
	 * gives the partitioning on the fields size, side and owner with the functions value, value%4 and value.
	 * <p>
	 * Empty sub-expressions and the "constant" sub-expression add no partitioning field.
	 *
	 * @param fieldExpression
	 * @return a partitioning description
	 */
	public static PartitioningDescription parsePartitioning(String fieldExpression) {
		PartitioningDescription desc = new PartitioningDescription();

		// Special cases: null or empty string
		if (fieldExpression == null) {
			return desc;

		}

		// Split by | and parse each (field,function) adjacent pairs
		// (empty partition is also allowed)
		String[] subExpressions = fieldExpression.split("\\|");
		for (int i = 0; i < subExpressions.length; i++) {
			// (Allow empty partition)
			if (!subExpressions[i].isEmpty()) {
				IPair<String, IntIntFunction> partial = createSubPartitioning(subExpressions[i]);
				if (partial != null) {
					// did not get constant function
					desc.addPartitioning(partial.getLeft(), partial.getRight());
				}
			}
		}
		return desc;
	}

	/**
	 * Create sub partitioning from a field expression. <br>
	 * Correct field expression are similar to <code>hash64(myField)</code>.
	 * 
	 * @param fieldExpression
	 * @return a pair left is the field and the right is the function to apply to the field
	 */
	public static IPair<String, IntIntFunction> createSubPartitioning(String fieldExpression) {
		if (fieldExpression.equals("constant")) {
			// Not handled
			return null;
		}

		int from = fieldExpression.indexOf('(');
		if (from == -1) {
			// Without parentheses the whole expression is the field name, partitioned by its
			// value.
			return new Pair<String, IntIntFunction>(fieldExpression, PartitioningUtil.IdentityFunction.INSTANCE);
		}
		// If "(...)" is not at the end, ensure that the following is empty
		int to = fieldExpression.indexOf(')', from);
		// indexOf returns -1 when ")" is missing, which passes this check; the substring below
		// then throws StringIndexOutOfBoundsException.
		if (to < fieldExpression.length()) {
			String remaining = fieldExpression.substring(to + 1).trim();
			if (remaining.length() != 0) {
				throw new ConfigurationException(
						"Cannot parse partition expression: " + fieldExpression + " invalide part: " + remaining,
						"Use | to separate the partial partitionings.");
			}
		}
		String prefix = fieldExpression.substring(0, from);
		String field = fieldExpression.substring(from + 1, to);

		if ("hash".equals(prefix)) {
			// A bare "hash" defaults to modulo 4. For example, hash(side) sends values 5 and 9
			// both to partition 1.
			return new Pair<String, IntIntFunction>(field, new PartitioningUtil.ModuloFunction(4));
		}
		if (prefix.startsWith("hash")) {
			// A non-numeric suffix, such as "hashx", throws NumberFormatException instead of a
			// ConfigurationException.
			int numPartitions = Integer.valueOf(prefix.substring("hash".length()));
			return new Pair<String, IntIntFunction>(field, new PartitioningUtil.ModuloFunction(numPartitions));
		}
		throw new ConfigurationException(
				"Cannot parse partition expression: cannot interpret prefix " + prefix,
				"Use either the 'hash' prefix or no prefix for partitioning by value.");
	}
}
