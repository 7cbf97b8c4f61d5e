/*
 * Matches a column's text against a regular expression given by a single-valued operand. The
 * pattern is compiled once per instance from the operand's first value. Each record's value is
 * decoded through the dictionary when one is given, or read directly otherwise, then turned into a
 * string and searched.
 */
package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.record.IRecordReader;

import java.util.regex.Pattern;

public class LikeCompiledCondition implements ICompiledCondition {

	/** Column on which the operand is applied */
	protected final int fieldIndex;
	/** Dictionary for the column */
	protected final IDictionary<Object> dictionary;
	/** Extractor for the value */
	protected final IOperand operand;

	public LikeCompiledCondition(int fieldIndex, IDictionary<Object> dictionary, IOperand operand) {
		this.fieldIndex = fieldIndex;
		this.dictionary = dictionary;
		this.operand = operand;
		// createInstance reads only the first value, so a multi-valued operand is rejected here
		// when assertions are enabled.
		assert this.operand.hasAtMostOneValue();
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		// The value's toString is used as a regex as-is. An invalid expression makes
		// Pattern.compile throw PatternSyntaxException here rather than during evaluation.
		final Pattern pattern = Pattern.compile(operand.getValue(parameters).iterator().next().toString());
		return new LikeCompiledConditionInstance(dictionary, fieldIndex, pattern);
	}

	/**
	 * A compiled instance of the {@link LikeCompiledCondition}.
	 *
	 * 
	 */
	protected static class LikeCompiledConditionInstance implements ICompiledConditionInstance {

		/** Dictionary for the column */
		protected final IDictionary<Object> dictionary;
		/** Column on which the operand is applied */
		protected final int fieldIndex;
		/** Pattern to match */
		protected final Pattern pattern;

		public LikeCompiledConditionInstance(IDictionary<Object> dictionary, int fieldIndex, Pattern pattern) {
			super();
			this.dictionary = dictionary;
			this.fieldIndex = fieldIndex;
			this.pattern = pattern;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			final String arg;
			if (dictionary != null) {
				arg = dictionary.read(r.readInt(fieldIndex)).toString();
			} else {
				arg = r.read(fieldIndex).toString();
			}
			// find looks for the pattern anywhere in the string, so "ab" matches "cabd" unless the
			// pattern is anchored.
			return pattern.matcher(arg).find();
		}

		@Override
		public boolean willNeverMatch() {
			return false;
		}
	}
}
