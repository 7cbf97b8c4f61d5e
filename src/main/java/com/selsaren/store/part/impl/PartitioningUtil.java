/*
 * Builds and inspects partitionings: it turns a partition id back into field values, maps fields
 * across a reference, renders a partitioning as text, and derives a sub-partitioning over a subset
 * of a parent's partitioning fields. The nested functions are the per-field integer maps a
 * partitioning applies to a field value. ModuloFunction and its power-of-two subclass bucket
 * values and cannot be inverted, while IdentityFunction keeps the value and can.
 * SubPartitioningFunction pairs a parent partitioning with a child built by createSubPartitioning
 * over the same fields, so an identity field mapping lets it translate partition ids both ways and
 * compare the NUMA pools of the two.
 */
package com.selsaren.store.part.impl;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.selsaren.util.ui.impl.TableDrawer;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Utility class for partitionings.
 */
public class PartitioningUtil {

	/**
	 * Return the partition-id given the values of the current partitioning.
	 * @param store The store.
	 * @param valuesByField the values.
	 * @return The partition-ids.
	 */
	public static TIntSet getPartitionId(IStoreMetadata store, TIntIntMap valuesByField) {
		IPartitioning partitioning = store.getPartitioning();
		// Delegates to the store's partitioning, passing the map's keys as field indexes and its
		// values as the field values.
		return partitioning.getPossiblePartitionIds(valuesByField.keys(), valuesByField.values());
	}




	/**
	 * Compute the partial record
	 */
	public static TIntIntMap getPartitionedByValueMap(IPartitioning partitioning, int partitionId) {
		TIntIntMap result = new TIntIntHashMap();

		int[] partitioningFields = partitioning.getPartitioningFields();
		IntIntFunction[] partial = partitioning.getPartitioningFunctions();
		int[] partialValues = partitioning.getPartialValues(partitionId);

		// Relies on the fields, functions and partial values arrays being aligned by index. Only
		// invertible functions give back a field value, so a field bucketed by a ModuloFunction is
		// left out: the result may hold fewer entries than there are partitioning fields, and is
		// empty if no function is invertible.
		for (int i = 0; i < partial.length; ++i) {
			if (partial[i].isInvertible()) {
				result.put(partitioningFields[i], partial[i].inverse(partialValues[i]));
			}
		}
		return result;
	}



	/**
	 * Maps the field indexes of the owner store to the field indexes of the target store, following the reference.
	 */
	public static TIntIntMap getFieldMapping(IStoreFormat ownerStore, IStoreFormat targetStore, IReferenceDescription reference) {
		TIntIntMap mapping = new TIntIntHashMap();

		// Each pair names an owner field and the target field it refers to; if two pairs share an
		// owner field, the later one overwrites the earlier entry.
		for (IPair<String, String> e : reference.getFieldsMapping()) {
			int ownerField = ownerStore.getRecordFormat().getFieldIndex(e.getKey());
			int targetField = targetStore.getRecordFormat().getFieldIndex(e.getValue());
			mapping.put(ownerField, targetField);
		}

		return mapping;
	}

	/**
	 * Creates a map associating each value to itself.
	 */
	public static TIntIntMap createIdentityMapping(int[] values) {
		// Duplicate values collapse into one entry; the result serves as a field mapping between
		// partitionings whose fields correspond to themselves.
		return new TIntIntHashMap(values, values);
	}

	/**
	 * Prints the partitioning expression in a user friendly way
	 * @param partitioning The partitioning to print.
	 * @param store The store format.
	 */
	public static String toHumanString(IPartitioning partitioning, IRecordFormat store) {
		final int[] fields = partitioning.getPartitioningFields();
		final IntIntFunction[] functions = partitioning.getPartitioningFunctions();

		// A partitioning with no fields puts every record in one partition.
		if (fields.length == 0) {
			return "Single partition";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i != fields.length; ++i) {
			if (i > 0) {
				sb.append("|");
			}
			// Each field renders as its function's toString around the field name, joined by '|',
			// e.g. hash4(a)|IdentityFunction(b) for a modulo-4 function on field a and the
			// identity on field b.
			sb.append(functions[i]).append("(").append(store.getFieldName(fields[i])).append(")");
		}



		return sb.toString();
	}

	/**
	 * Buckets a field value by its remainder, losing information, so it cannot be inverted and its
	 * cardinality is the modulo itself.
	 */
	public static class ModuloFunction implements IntIntFunction {

		final int modulo;

		public ModuloFunction(int modulo) {
			super();
			this.modulo = modulo;
		}

		@Override
		public int compute(int input) {
			return input % modulo;
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(int output) {
			// Callers must check isInvertible before calling this.
			throw new UnsupportedOperationException();
		}

		@Override
		public int getCardinality() {
			return modulo;
		}

		@Override
		public boolean isFunctionOf(IntIntFunction other) {
			// This function can be computed from another modulo when that modulo is a multiple of
			// this one: with other modulo 8 and this modulo 4, 8 % 4 == 0 and x % 4 equals (x % 8)
			// % 4. PowerOfTwoModuloFunction passes the instanceof test as a subclass. Any
			// invertible function also qualifies, since its output gives back the original value.
			if (other instanceof ModuloFunction) {
				return ((ModuloFunction) other).modulo % modulo == 0;
			} else {
				return other.isInvertible();
			}

		}

		@Override
		public int compute(IntIntFunction other, int otherOutput) {
			// Derives this function's output from another function's output, valid only where
			// isFunctionOf(other) holds: output 6 of a modulo-8 function gives 6 % 4 = 2 here, and
			// an invertible function's output is first turned back into the value.
			if (other instanceof ModuloFunction) {
				return otherOutput % modulo;
			} else if (other.isInvertible()) {
				return compute(other.inverse(otherOutput));
			} else {
				throw new IllegalStateException();
			}

		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + modulo;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing exact classes keeps a ModuloFunction from equalling a
			// PowerOfTwoModuloFunction with the same modulo.
			if (getClass() != obj.getClass())
				return false;
			ModuloFunction other = (ModuloFunction) obj;
			if (modulo != other.modulo)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "hash" + modulo;
		}

	}

	/**
	 * Replaces the remainder with a bit mask; the constructor throws IllegalArgumentException for
	 * a modulo that fails the power-of-two check.
	 */
	public static class PowerOfTwoModuloFunction extends ModuloFunction {

		final int mask;

		public PowerOfTwoModuloFunction(int modulo) {
			super(modulo);
			if (!UnsafeUtil.isPowerOfTwo(modulo)) {
				throw new IllegalArgumentException("The modulo " + modulo + " is not a power of two. Use " + ModuloFunction.class.getName() + " instead.");
			}
			// For modulo 8 the mask is 7, and 13 & 7 = 5, the same as 13 % 8.
			mask = modulo - 1;
		}

		@Override
		public int compute(int input) {
			return input & mask;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + mask;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			PowerOfTwoModuloFunction other = (PowerOfTwoModuloFunction) obj;
			if (mask != other.mask)
				return false;
			return true;
		}


	}

	/**
	 * Singleton that keeps the value unchanged, so its output is the field value itself and can be
	 * inverted.
	 */
	static public class IdentityFunction implements IntIntFunction {

		public static final IdentityFunction INSTANCE = new IdentityFunction();

		private IdentityFunction() {}

		@Override
		public int compute(int input) {
			return input;
		}

		@Override
		public boolean isInvertible() {
			return true;
		}

		@Override
		public int inverse(int output) {
			return output;
		}

		@Override
		public int getCardinality() {
			return 0;
		}

		@Override
		public boolean isFunctionOf(IntIntFunction other) {
			// Identity can be computed from another function only if that one can be inverted back
			// to the original value.
			return other.isInvertible();
		}

		@Override
		public int compute(IntIntFunction other, int otherOutput) {
			// The value recovered from the other function's output is already this function's
			// output.
			return other.inverse(otherOutput);
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName();
		}
	}

	/**
	 * Chooses the implementation by the number of selected fields: none gives
	 * ConstantPartitioning, one gives SinglePartitioning and more give MultiplePartitioning, each
	 * reusing the parent's function for every selected field.
	 */
	public static IPartitioning createSubPartitioning(IPartitioning partitioning, int[] selectedFields) {
		if (selectedFields.length == 0) {
			return ConstantPartitioning.INSTANCE;
		}
		final IntIntFunction[] funcs = getPartitioningFunction(partitioning, selectedFields);
		if (selectedFields.length == 1) {
			return new SinglePartitioning(selectedFields[0], funcs[0]);
		} else {
			return new MultiplePartitioning(selectedFields, funcs);
		}
	}

	/**
	 * Picks the parent's function for each requested field, in the order of the fields argument;
	 * it relies on each requested field being one of the parent's partitioning fields.
	 */
	protected static IntIntFunction[] getPartitioningFunction(IPartitioning partitioning, int[] fields) {

		int[] partitioningFields = partitioning.getPartitioningFields();
		IntIntFunction[] partitioningFuncs = partitioning.getPartitioningFunctions();

		IntIntFunction[] funcs = new IntIntFunction[fields.length];
		for (int i = 0; i < funcs.length; i++) {
			funcs[i] = partitioningFuncs[QfsArrays.indexOf(partitioningFields, fields[i])];
		}

		return funcs;
	}

	/**
	 * Creates a simple view over two partitionings allowing from a partition id of a given partitioning to find the partition id of the other partitioning
	 */
	public static class SubPartitioningFunction {

		protected final IPartitioning parentPartitioning;

		protected final IPartitioning childPartitioning;

		/** identity map used to find the corresponding partition id of the child partitioning */
		protected final TIntIntMap selectedFieldIdentityMap;


		public SubPartitioningFunction(IPartitioning parentPartitioning, int[] selectedFields) {
			this.parentPartitioning = parentPartitioning;
			// The child is built from the parent's own functions, so each selected field
			// corresponds to itself in the identity map built next.
			this.childPartitioning = PartitioningUtil.createSubPartitioning(parentPartitioning, selectedFields);
			this.selectedFieldIdentityMap = PartitioningUtil.createIdentityMapping(selectedFields);
		}

		/**
		 * @see com.selsaren.store.part.IPartitioning#getPartitionId(com.selsaren.store.part.IPartitioning, gnu.trove.map.TIntIntMap, int)
		 */
		public int getSubPartitionId(int partitionId) {
			// Converts a parent partition id into the id of the child partition it falls into,
			// using the child's getPartitionId with the identity mapping.
			return childPartitioning.getPartitionId(parentPartitioning, selectedFieldIdentityMap, partitionId);
		}

		/**
		 * @see com.selsaren.store.part.IPartitioning#getPossiblePartitionIds(int[], int[])
		 */
		public TIntSet getSubPartitionId(TIntIntMap valuesByField) {
			// Returns null, not an empty set, when any given field is not partitioned by value in
			// the child, so callers must check for null.
			for (int f : valuesByField.keys()) {
				if (!childPartitioning.isPartitionedByValue(f)) {
					return null;
				}
			}

			return childPartitioning.getPossiblePartitionIds(valuesByField.keys(), valuesByField.values());
		}

		/**
		 * @see com.selsaren.store.part.IPartitioning#getPossiblePartitionIds(int[], int[])
		 */
		public TIntSet getParentPartitionId(int subPartitionId) {
			// Feeds the child's fields and partial values to the parent; the result is a set
			// because it may hold several parent ids.
			return parentPartitioning.getPossiblePartitionIds(childPartitioning.getPartitioningFields(), childPartitioning.getPartialValues(subPartitionId));
		}
		/**
		 * @see com.selsaren.store.part.IPartitioning#isPartitionedByValue(int)
		 */
		public boolean isPartitionedByValue(int field) {
			// A field counts only if it was selected for the child and the parent is partitioned
			// by value on it.
			return selectedFieldIdentityMap.containsKey(field) && parentPartitioning.isPartitionedByValue(field);
		}

		/**
		 * Print out statistics on NUMA node affinities
		 */
		public void printNuma(
				final INumaNodeSelector parentNumaSelector,
				final TIntIntMap numaNodesByChildPartitonId,
				String parent,
				String child,
				OutputStream out) {
			// Takes the number of pools from QFSPools.
			int numPools = QFSPools.getPoolCount();
			printNuma(numPools, parentNumaSelector, numaNodesByChildPartitonId, parent, child, out);
		}

		/**
		 * Print out statistics on NUMA node affinities
		 */
		public void printNuma(
				final int numPools,
				final INumaNodeSelector parentNumaSelector,
				final TIntIntMap childNumaNodes,
				String parent,
				String child,
				OutputStream out) {

			final TIntSet childPools = new TIntHashSet();

			final PrintStream stream = TableDrawer.createPrintStream(out);
			final TableBuilder tb = new TableBuilder(out);

			// A one-element array so the anonymous procedures can change the flag, which marks
			// both whether every pair matched and whether the table header is still to be written.
			final boolean[] perfect = new boolean[] {true};

			childNumaNodes.forEachEntry(new TIntIntProcedure() {

				@Override
				public boolean execute(final int childId, final int childNumaNode) {
					// Nodes are folded onto pools by remainder, so numPools must be nonzero; with
					// 2 pools, node 3 lands in pool 1. Each child pool is recorded for the
					// coverage check at the end.
					final int childPool = childNumaNode % numPools;
					childPools.add(childPool);

					// Every parent partition mapped to this child partition is compared with it.
					final TIntSet parentIds = getParentPartitionId(childId);
					parentIds.forEach(new TIntProcedure() {
						@Override
						public boolean execute(int parentId) {
							int parentPool = parentNumaSelector.getNumaNode(parentId) % numPools;
							// A mismatch, e.g. a parent on node 2 (pool 0) against child pool 1,
							// adds a row; the header is written only before the first row.
							if (parentPool != childPool) {
								// Start the table on demand
								if (perfect[0]) {
									tb.startTable(new int[]{30, 30, 30, 30});
									tb.addCells(ITableBuilder.Orientation.CENTER, parent + " Id", parent + " pool", child + " Id", child + " pool");
									tb.addLineSeparator();
								}
								perfect[0] = false;
								tb.addCells(ITableBuilder.Orientation.RIGHT, parentId, parentPool, childId, childPool);
							}
							return true;
						}

					});

					return true;
				}

			});


			// The summary line is printed before the table, and no table is printed when every
			// pair matched.
			if (perfect[0]) {
				stream.println("All partitions of " + child + " are located on the same Numa Node as the corresponding partition of " + parent);
			} else {
				stream.println("Some partitions of the " + child + " are NOT located on the same NUMA Node as the corresponding partition of " + parent);
				tb.endTableAndPrint();
			}


			// Compares the number of distinct pools the child uses with numPools and lists the
			// pools used.
			if (childPools.size() != numPools) {
				stream.println("WARNING: Not all of the available pools are used for " + child + ". Available: " + numPools + " pools, used: " + childPools);
			}

		}

		/**
		 * @return The parent partitioning.
		 */
		public IPartitioning getParentPartitioning() {
			return parentPartitioning;
		}

		/**
		 * @return The child partitioning.
		 */
		public IPartitioning getChildPartitioning() {
			return childPartitioning;
		}

	}

}
