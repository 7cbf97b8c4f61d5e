package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.ICustomCondition;
import com.selsaren.condition.IDynamicCondition;
import com.selsaren.condition.ImplementationCode;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.condition.impl.ComparisonCompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converter from {@link ICondition} logical tree to {@link ICompiledCondition}.
 *
 */
public class ConditionCompiler {

	/**
	 * Compiles a condition.
	 *
	 * @param desc The condition description.
	 * @param fieldIndexesByName The fields indexes by names.
	 * @param recordFormat The record format
	 * @param dictionaryValues The dictionaries of the store according to the field name mapping handled
	 *
	 * @return The compiled condition.
	 */
	public static ICompiledCondition compile(
			ICondition desc,
			Map<String, Integer> fieldIndexesByName,
			IRecordFormat recordFormat,
			Map<String, IDictionary<Object>> dictionaryValues) {
		// Anything that is not a base condition is assumed to be a custom condition and is
		// evaluated through a field index mapping.
		if (desc instanceof IBaseCondition) {
			return compileExplicit((IBaseCondition) desc, fieldIndexesByName, recordFormat, dictionaryValues);
		} else {
			assert desc instanceof ICustomCondition;
			return new CustomCompiledCondition((ICustomCondition) desc, createMapping(desc.getFields(), fieldIndexesByName), dictionaryValues);
		}
	}

	/**
	 * Creates a mapping between field indexes of the condition and the store.
	 *
	 * @param paths The field paths.
	 * @param fieldIndexesByName The map of field indexes by name.
	 *
	 * @return The mapping between field indexes of the condition and the store.
	 */
	protected static int[] createMapping(String[] paths, Map<String, Integer> fieldIndexesByName) {
		int[] mapping = new int[paths.length];

		/* Map each field of the condition to the index of the store field */
		for (int i = 0; i < paths.length; i++) {
			// Unboxing throws NullPointerException when a condition field has no store index.
			int k = fieldIndexesByName.get(paths[i]);
			mapping[i] = k;
		}
		return mapping;
	}

	/**
	 * Compiles a base condition.
	 *
	 * @param ecd The base condition to compile.
	 * @param fieldIndexesByName The field indexes by name.
	 * @param recordFormat The record format.
	 * @param dictionaryValues The dictionaries by field name.
	 *
	 * @return The compiled condition.
	 */
	protected static ICompiledCondition compileExplicit(
			IBaseCondition ecd,
			Map<String, Integer> fieldIndexesByName,
			IRecordFormat recordFormat,
			Map<String, IDictionary<Object>> dictionaryValues) {
		// TRUE children of And and FALSE children of Or are dropped first; a null result means the
		// condition always matches.
		ecd = transform(ecd);

		if (ecd == null) {
			return new TrueCompiledCondition();
		}

		// The operand is built before the switch even for And, Or, Not and False, where it is not
		// used.
		IOperand valueExtractor = null;
		if (ecd.hasConstantOperand()) {
			valueExtractor = new ObjectConstantOperand((IConstantCondition) ecd);
		} else {
			valueExtractor = new ObjectDynamicOperand((IDynamicCondition) ecd);
		}

		IDictionary<Object> fieldDictionary = null;
		int fieldIndex = -1;
		int fieldType = -1;
		// Only the first field is used; conditions without fields keep index and type at -1 and no
		// dictionary.
		if (ecd.getFields().length != 0) {
			String field = ecd.getFields()[0];
			fieldDictionary = dictionaryValues.get(field);

			// Unboxing throws NullPointerException if the field name is missing from the index
			// map.
			fieldIndex = fieldIndexesByName.get(field);
			fieldType = recordFormat.getType(fieldIndex);
		}

		switch (ecd.getImplementationCode()) {
			case AND:
				return new AndCompiledCondition(compileChildren(ecd, fieldIndexesByName, recordFormat, dictionaryValues));
			case NOT:
				// Not only compiles its first sub-condition; any further ones are ignored.
				return new NotCompiledCondition(compile(ecd.getSubConditions()[0], fieldIndexesByName, recordFormat, dictionaryValues));
			case OR:
				return new OrCompiledCondition(compileChildren(ecd, fieldIndexesByName, recordFormat, dictionaryValues));
			case FALSE:
				return new FalseCompiledCondition();
			case EQ:
			case G:
			case GE:
			case L:
			case LE:
				return new ComparisonCompiledCondition(fieldIndex, fieldType, ecd.getImplementationCode(), valueExtractor, fieldDictionary);
			case LIKE:
				return new LikeCompiledCondition(fieldIndex, fieldDictionary, valueExtractor);
			case IN:
				// Without a dictionary, IN compares raw values; with one, the values are turned
				// into dictionary positions.
				if (fieldDictionary == null) {
					IOperand cvse = ecd.hasConstantOperand()
							? new ObjectConstantSetOperand((IConstantCondition) ecd)
							: new ObjectDynamicSetOperand((IDynamicCondition) ecd);
					return new InCompiledCondition(fieldIndex, cvse);
				} else {
					IDictionaryOperand dcve = ecd.hasConstantOperand()
							? new DictionaryConstantSetOperand((IConstantCondition) ecd, fieldDictionary)
							: new DictionaryDynamicSetOperand((IDynamicCondition) ecd, fieldDictionary);
					return new InDictionaryCompiledCondition(fieldIndex, dcve);
				}
			default:
				throw new UnsupportedOperationException("Unknonw implementation code: " + ecd.getImplementationCode());
		}
	}

	/**
	 * Transforms the given condition by keeping only the children of an And that are not {@link ImplementationCode#TRUE}, and
	 * the children of an Or that are not {@link ImplementationCode#FALSE}.
	 * 
	 * @param ecd The condition.
	 * @return <code>null</code> if the condition is TRUE or no child of an And remains after the transformation, the child if there
	 *         was only one remaining base child, the transformed condition otherwise.
	 */
	protected static IBaseCondition transform(IBaseCondition ecd) {
		ImplementationCode code = ecd.getImplementationCode();
		if (code == ImplementationCode.TRUE) {
			return null;
		}
		if (code == ImplementationCode.AND) {
			List<ICondition> filteredConditions = new ArrayList<>();
			for (ICondition cond : ecd.getSubConditions()) {
				// Custom sub-conditions are kept; only TRUE base sub-conditions are dropped from And
				// here.
				if (!(cond instanceof IBaseCondition) || ((IBaseCondition) cond).getImplementationCode() != ImplementationCode.TRUE) {
					filteredConditions.add(cond);
				}
			}
			// An And left with no children after filtering is treated as TRUE and yields null.
			if (filteredConditions.isEmpty()) {
				return null;
			} else if (filteredConditions.size() == 1) {
				// A single remaining base child replaces the parent, so one And or Or level disappears.
				return filteredConditions.get(0) instanceof IBaseCondition ? (IBaseCondition) filteredConditions.get(0) : ecd;
			} else {
				return BaseConditions.And(filteredConditions);
			}
		}
		if (code == ImplementationCode.OR) {
			List<ICondition> filteredConditions = new ArrayList<>();
			for (ICondition cond : ecd.getSubConditions()) {
				if (!(cond instanceof IBaseCondition) || ((IBaseCondition) cond).getImplementationCode() != ImplementationCode.FALSE) {
					filteredConditions.add(cond);
				}
			}
			// An Or whose children were all FALSE, or that has none, is kept as it is so that it
			// compiles as never true.
			if (filteredConditions.isEmpty()) {
				return ecd;
			} else if (filteredConditions.size() == 1) {
				return filteredConditions.get(0) instanceof IBaseCondition ? (IBaseCondition) filteredConditions.get(0) : ecd;
			} else {
				return BaseConditions.Or(filteredConditions);
			}
		}
		return ecd;
	}

	/**
	 * Compiles the children of a condition.
	 *
	 * @param condition The parent condition.
	 * @param fieldIndexesByName The field indexes by name.
	 * @param recordFormat The record format.
	 * @param dictionaryValues The dictionaries by field name.
	 *
	 * @return The compiled children.
	 */
	protected static ICompiledCondition[] compileChildren(
			IBaseCondition condition,
			Map<String, Integer> fieldIndexesByName,
			IRecordFormat recordFormat,
			Map<String, IDictionary<Object>> dictionaryValues) {
		ICompiledCondition[] compiled = new ICompiledCondition[condition.getSubConditions().length];
		for (int i = 0; i < condition.getSubConditions().length; i++) {
			compiled[i] = compile(condition.getSubConditions()[i], fieldIndexesByName, recordFormat, dictionaryValues);
		}
		return compiled;
	}
}
