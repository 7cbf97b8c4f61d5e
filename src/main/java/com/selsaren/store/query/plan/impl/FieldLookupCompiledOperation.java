/*
 * Finds the rows of a store partition whose single field matches the value or values of an
 * operand, optionally restricted to a filter of rows and capped by a limit. The search picks a
 * match procedure that appends matching rows to a shared result list, then scans the record set
 * with it. Dictionary fields compare dictionary positions instead of values. A procedure that
 * accepts or rejects every row lets the search answer without a scan. It can also supply a
 * partition selector when the partitioning can skip partitions on this field.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionMultiplePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IRecordMatchProcedureFactory;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.ISingleFieldMatchRecordProcedure;
import com.selsaren.store.record.ISingleFieldRecordProcedure;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.array.TIntArrayList;

/**
 *
 * {@link ICompiledPartitionContentOperation Compiled partition content operation} that looks for specific value(s) of
 * one field in the base store.
 *
 */
public class FieldLookupCompiledOperation implements ICompiledPartitionContentOperation {

	protected final int fieldIndex;
	protected final IRecordMatchProcedureFactory recordProcedureFactory;
	protected final IOperand extractor;
	/**
	 * Both this flag and the next are read from the field type once, at construction.
	 */
	protected final boolean dictionarized;
	protected final boolean isNullable;
	/**
	 * A limit of 0 means no limit.
	 */
	protected final int limit;

	/**
	 * Constructor.
	 *
	 * @param fieldId
	 * @param fieldType
	 * @param extractor
	 * @param limit
	 */
	public FieldLookupCompiledOperation(int fieldId, int fieldType, IOperand extractor, int limit) {
		// This factory is used only for fields that are not dictionarized.
		this.recordProcedureFactory = extractor.hasAtMostOneValue() ?
				new RecordSingleMatchProcedureFactory(fieldId, fieldType, limit) :
				new RecordMultipleMatchProcedureFactory(fieldId, fieldType, limit);
		this.dictionarized = Types.isDictionary(fieldType);
		this.isNullable = Types.isNullable(fieldType);
		this.fieldIndex = fieldId;
		this.extractor = extractor;
		this.limit = limit;
	}

	/** {@inheritDoc} */
	@Override
	public TIntArrayList search(IStorePartitionView target, final TIntArrayList filter, Object[] parameters) {
		final IRecordSetView recordSet = target.getRecords();
		// Returns early with an empty list when the operand can never match for these parameters,
		// so no procedure is built.
		if (!extractor.canMatch(parameters)) {// cannot match any rows
			return new TIntArrayList(0);
		}

		// The procedure appends each accepted row here, so the scan's outcome is read from this
		// list and not from a return value.
		final TIntArrayList result = new QIntArrayList();

		@SuppressWarnings("rawtypes")
		final ISingleFieldRecordProcedure proc;
		if (dictionarized) {
			// because the field is dictionarized, we create an optimized procedure
			IDictionaryOperand dictionaryExtractor = (IDictionaryOperand) this.extractor;
			ISingleFieldMatchRecordProcedure unlimitedProc;
			if (dictionaryExtractor.hasAtMostOneValue()) {
				// With a single value, only the first dictionary position is matched.
				unlimitedProc = new ARecordMatchProcedure.IntRecordMatchProcedure(fieldIndex, result, dictionaryExtractor.getPositions(parameters).iterator().next());
			} else {
				unlimitedProc = new ARecordMatchProcedure.IntRecordMultipleMatchProcedure(fieldIndex, result, dictionaryExtractor.getPositions(parameters));
			}
			// For example, with a limit of 10 the wrapper stops the scan once 10 rows are
			// accepted.
			proc = limit == 0 ? unlimitedProc : new LimitRecordProcedure(unlimitedProc, limit);
		} else {
			// the field is not dictionarized
			proc = recordProcedureFactory.createProcedure(result, extractor.getValue(parameters));
		}

		// A null answer means the outcome depends on each row; TRUE means every row matches and
		// FALSE means none does.
		Boolean constantResult = proc.getConstantMatch();
		if (constantResult != null) {
			boolean allRowMatches = constantResult;
			if (allRowMatches) {
				// Without a filter, the rows must still be collected by a scan; with one, the
				// filter rows themselves are the answer, passed with the limit to
				// RowMerger.limitRows.
				if (filter == null) {
					// All rows match: scan the record set to collect them
					scanRecordSet(recordSet, proc, filter);
					return result;
				} else {
					return RowMerger.limitRows(filter, limit);
				}
			} else {
				// No row can match, so nothing is scanned.
				return new TIntArrayList(0);
			}
		}

		scanRecordSet(recordSet, proc, filter);
		return result;
	}

	protected void scanRecordSet(IRecordSetView recordSet, @SuppressWarnings("rawtypes") ISingleFieldRecordProcedure proc, TIntArrayList filter) {
		// When the field can hold nulls but the procedure cannot judge them, the scan skips rows
		// whose value in this field is null.
		if (isNullable && !proc.supportsNulls()) {
			// the predicate do not support any null value, therefore we must ignore null values
			recordSet.scanNonNull(proc, fieldIndex, filter);
		} else {
			// we can safely search in null values
			recordSet.scan(proc, filter);
		}
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat format) {
		// The asserts state the precondition that only a dictionary field with a dictionary
		// operand may skip partitions; a null return means no selector applies.
		if (baseStorePartitioning.canSkipPartitions(new int[] { fieldIndex })) {
			assert Types.isDictionary(format.getType(fieldIndex));
			assert extractor instanceof IDictionaryOperand;
			return new PositionMultiplePartitionSelector((IDictionaryOperand) extractor, baseStorePartitioning, fieldIndex, format);
		}

		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

	@Override
	public String toString() {
		return "FieldLookupCompiledOperation [fieldIndex=" + fieldIndex + ", recordProcedureFactory=" + recordProcedureFactory
				+ ", extractor=" + extractor + ", dictionarized=" + dictionarized + "]";
	}

}
