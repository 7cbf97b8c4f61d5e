package com.selsaren.store.query.plan.impl;

import com.selsaren.store.Types;
import com.selsaren.store.query.impl.OperandCaster;
import com.selsaren.store.query.plan.IRecordMatchProcedureFactory;
import com.selsaren.store.record.ISingleFieldMatchRecordProcedure;
import com.selsaren.store.record.ISingleFieldRecordProcedure;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;

import java.util.Set;

/**
 * Create an {@link ISingleFieldRecordProcedure} that will execute a search on a given field
 */
public class RecordSingleMatchProcedureFactory implements IRecordMatchProcedureFactory {

	/** Index of the searched field */
	protected final int fieldIndex;
	/** Type of the searched field */
	protected final int fieldType;
	/** Limit */
	protected final int limit;
	
	/**
	 * Constructor
	 * @param fieldIndex the index of the field
	 * @param fieldType the type of the field
	 * @param limit limit
	 * @see Types
	 */
	public RecordSingleMatchProcedureFactory(int fieldIndex, int fieldType, int limit) {
		this.fieldIndex = fieldIndex;
		this.fieldType = fieldType;
		this.limit = limit;
	}
	
	@Override
	public ISingleFieldRecordProcedure createProcedure(TIntList resultHolder, Set<Object> searchedValueSet) {
		ISingleFieldMatchRecordProcedure unlimitedProcedure = createUnlimitedProcedure(resultHolder, searchedValueSet);
		// A limit of 0 means unlimited, so the raw match procedure is returned without the
		// limiting wrapper.
		if (limit == 0) {
			return unlimitedProcedure;
		} else {
			return new LimitRecordProcedure(unlimitedProcedure, limit);
		}
	}
	
	/**
	 * Build a procedure that will apply the search on a field
	 * @param resultHolder the collection that shall receive the results
	 * @param searchedValueSet the value looked for
	 * @return a procedure that executes the search
	 */
	protected ISingleFieldMatchRecordProcedure createUnlimitedProcedure(TIntList resultHolder, Set<Object> searchedValueSet) {
        // Only the first value of the set is matched; the set must not be empty or next() throws
        // NoSuchElementException.
        Object searchedValue = searchedValueSet.iterator().next();
        // A null searched value is matched with a null-specific procedure before the type switch,
        // so the field type is never consulted for it.
        if (searchedValue == null) {
    		return new ARecordMatchProcedure.NullRecordMatchProcedure(fieldIndex, resultHolder);
        }
        // physical type codes: boolean, int, long, float, double, object, string
        switch(Types.getPhysicalType(fieldType)){
		case 0:
    		// The searched value is cast to the field's physical type once, here, so each record
    		// comparison runs on primitives.
    		return new ARecordMatchProcedure.BooleanRecordMatchProcedure(fieldIndex, resultHolder, OperandCaster.castBoolean(searchedValue));
    	case 48:
    		return new ARecordMatchProcedure.IntRecordMatchProcedure(fieldIndex, resultHolder, OperandCaster.castInt(searchedValue));
    	case 64:
    		return new ARecordMatchProcedure.LongRecordMatchProcedure(fieldIndex, resultHolder, OperandCaster.castLong(searchedValue));
    	case 80:
    		return new ARecordMatchProcedure.FloatRecordMatchProcedure(fieldIndex, resultHolder, OperandCaster.castFloat(searchedValue));
    	case 96:
    		return new ARecordMatchProcedure.DoubleRecordMatchProcedure(fieldIndex, resultHolder, OperandCaster.castDouble(searchedValue));
    	case 128:
    		// Object fields compare against the searched value as given, with no cast.
    		return new ARecordMatchProcedure.ObjectRecordMatchProcedure(fieldIndex, resultHolder, searchedValue);
    	case 144:
    		return new ARecordMatchProcedure.ObjectRecordMatchProcedure(fieldIndex, resultHolder, OperandCaster.castString(searchedValue));
    	// Any physical type other than the seven listed cases is rejected here rather than
    	// producing a procedure that could never match.
    	default: throw new QuartetRuntimeException("The type of the field is incorrect");
    	}
        
	}
}
