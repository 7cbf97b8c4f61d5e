/*
 * Builds the record procedure that collects the rows whose field value is one of a set of searched
 * values, wrapping it in LimitRecordProcedure when limit is nonzero. The searched values are
 * converted to a set of the field's physical type, nulls are noted separately, and a procedure
 * specialised for that type is chosen. If the field is nullable, a null was searched and the
 * chosen procedure reports no null support, it is wrapped in NullableRecordMatchProcedure.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.Types;
import com.selsaren.store.query.impl.OperandCaster;
import com.selsaren.store.query.plan.IRecordMatchProcedureFactory;
import com.selsaren.store.record.ISingleFieldMatchRecordProcedure;
import com.selsaren.store.record.ISingleFieldRecordProcedure;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;
import gnu.trove.set.TDoubleSet;
import gnu.trove.set.TFloatSet;
import gnu.trove.set.TIntSet;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TDoubleHashSet;
import gnu.trove.set.hash.TFloatHashSet;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.HashSet;
import java.util.Set;

public class RecordMultipleMatchProcedureFactory implements IRecordMatchProcedureFactory {

	protected final int fieldIndex;
	protected final int fieldType;
	/**
	 * Zero means unlimited; any other value caps the procedure through LimitRecordProcedure.
	 */
	protected final int limit;

	public RecordMultipleMatchProcedureFactory(int fieldIndex, int fieldType, int limit) {
		this.fieldIndex = fieldIndex;
		this.fieldType = fieldType;
		this.limit = limit;
	}

	@Override
	public ISingleFieldRecordProcedure createProcedure(TIntList resultHolder, Set<Object> searchedValue) {
		ISingleFieldMatchRecordProcedure unlimited = createUnlimitedProcedure(resultHolder, searchedValue);
		if (limit == 0) {
			return unlimited;
		}
		return new LimitRecordProcedure(unlimited, limit);
	}

	protected ISingleFieldMatchRecordProcedure createUnlimitedProcedure(TIntList resultHolder, Set<Object> searchedValue) {
		// Nothing is searched, so a constant procedure built with false is returned, and no record
		// matches.
		if (searchedValue.isEmpty()) {
			return new ConstantRecordMatchProcedure(false, resultHolder);
		}

				// Read from the type flags, independently of the physical type used by the switch.
				boolean isNullable = Types.isNullable(fieldType);
				boolean containsNull = false;
				ARecordMatchProcedure proc;
				switch (Types.getPhysicalType(fieldType)) {
				case 0: {
					// Non-null values are parsed from their string form with Boolean.valueOf, so
					// any text other than "true", ignoring case, becomes false.
					Set<Boolean> set = new HashSet<>();
					for (Object o : searchedValue) {
						if (o != null) {
							set.add(Boolean.valueOf(o.toString()));
						} else {
							containsNull = true;
						}
					}
					// Both true and false are searched: every record matches
					if (set.size() == 2) {
						return new ConstantRecordMatchProcedure(true, resultHolder);
					}
					// Only null searched: the rows whose field is null match, as for a single null
					proc = set.isEmpty() ? new ARecordMatchProcedure.NullRecordMatchProcedure(fieldIndex, resultHolder)
							: new ARecordMatchProcedure.BooleanRecordMatchProcedure(fieldIndex, resultHolder, set.iterator().next());
				} break;
				case 48 : {
					// Values pass through OperandCaster into a primitive Trove set, so values that
					// cast to the same primitive are stored once. This holds for each numeric
					// branch below.
					TIntSet set = new TIntHashSet();
					for (Object o : searchedValue) {
						if (o != null) {
							set.add(OperandCaster.castInt(o));
						} else {
							containsNull = true;
						}
					}
					proc = new ARecordMatchProcedure.IntRecordMultipleMatchProcedure(fieldIndex, resultHolder, set);
				} break;
				case 64 : {
					TLongSet set = new TLongHashSet();
					for (Object o : searchedValue) {
						if (o != null) {
							set.add(OperandCaster.castLong(o));
						} else {
							containsNull = true;
						}
					}
					proc = new ARecordMatchProcedure.LongRecordMultipleMatchProcedure(fieldIndex, resultHolder, set);
				} break;
				case 80 : {
					TFloatSet set = new TFloatHashSet();
					for (Object o : searchedValue) {
						if (o != null) {
							set.add(OperandCaster.castFloat(o));
						} else {
							containsNull = true;
						}
					}
					proc = new ARecordMatchProcedure.FloatRecordMultipleMatchProcedure(fieldIndex, resultHolder, set);
				}  break;
				case 96 : {
					TDoubleSet set = new TDoubleHashSet();
					for (Object o : searchedValue) {
						if (o != null) {
							set.add(OperandCaster.castDouble(o));
						} else {
							containsNull = true;
						}
					}
					proc = new ARecordMatchProcedure.DoubleRecordMultipleMatchProcedure(fieldIndex, resultHolder, set);
				} break;
				case 128: {
					// The searched set is passed unchanged, nulls included, and containsNull stays
					// false, so this branch never gets the nullable wrapper.
					proc = new ARecordMatchProcedure.ObjectRecordMultipleMatchProcedure(fieldIndex, resultHolder, searchedValue);
				} break;
				case 144: {
					Set<String> set = new HashSet<>();
					for (Object o : searchedValue) {
						// Every value, null included, goes through castString, so containsNull
						// also stays false here.
						set.add(OperandCaster.castString(o));
					}
					proc = new ARecordMatchProcedure.ObjectRecordMultipleMatchProcedure(fieldIndex, resultHolder, set);
				} break;
				// Any physical type not listed above fails the whole query build.
				default: throw new QuartetRuntimeException("The type of the field is incorrect");
				}
				// All three conditions must hold. Otherwise a searched null was only dropped from
				// the typed set and matches nothing.
				if (isNullable && containsNull && !proc.supportsNulls()) {
					return new ARecordMatchProcedure.NullableRecordMatchProcedure(proc);
				}
				return proc;
	}

}
