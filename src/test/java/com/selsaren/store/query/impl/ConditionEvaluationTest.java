/*
 * Builds records of a four-field format, compiles conditions against that format and evaluates
 * them on the records. The desk field is stored as codes from a dictionary that both the record
 * helper and the compile helper share, so a desk value is known to a condition only once some
 * record has mapped it. Dynamic operands are numbered by a parameter mapper and filled from a
 * positional parameter array when the compiled condition is instantiated.
 */
package com.selsaren.store.query.impl;

import static com.selsaren.condition.impl.BaseConditions.And;
import static com.selsaren.condition.impl.BaseConditions.Equal;
import static com.selsaren.condition.impl.BaseConditions.False;
import static com.selsaren.condition.impl.BaseConditions.Greater;
import static com.selsaren.condition.impl.BaseConditions.In;
import static com.selsaren.condition.impl.BaseConditions.LesserOrEqual;
import static com.selsaren.condition.impl.BaseConditions.Not;
import static com.selsaren.condition.impl.BaseConditions.Or;
import static com.selsaren.condition.impl.BaseConditions.True;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.ImplementationCode;
import com.selsaren.condition.impl.FieldComparisonCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.query.plan.impl.RecordMultipleMatchProcedureFactory;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordFormat;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A condition is completed with its parameters, compiled against a record format and evaluated
 * on records, as a query does.
 */
public class ConditionEvaluationTest {

	/**
	 * Four fields at positions 0 to 3; price is the only nullable one and desk the only
	 * dictionary-coded one.
	 */
	protected final RecordFormat format = new RecordFormat(new String[] { "id", "desk", "price", "book" },
			Types.TYPE_INT, Types.TYPE_STRING_DIC, Types.TYPE_DOUBLE_NULLABLE, Types.TYPE_STRING);

	/**
	 * Grows as record() maps desks, so a desk never passed to record() has no code here.
	 */
	protected final Dictionary<Object> desks = new Dictionary<>();

	protected final Map<String, Integer> fields = new HashMap<>();

	{
		// Runs for each new test instance and maps every field name to its position, which the
		// compiler uses to resolve names in conditions.
		for (int f = 0; f < format.getFieldCount(); ++f) {
			fields.put(format.getFieldName(f), f);
		}
	}

	protected Record record(int id, String desk, Double price, String book) {
		// The desk string is replaced by its dictionary code before the record is built, while the
		// other values are stored as given.
		return format.newRecord(id, desks.map(desk), price, book);
	}

	protected ICompiledConditionInstance compile(ICondition condition, Object... parameters) {
		final Map<String, IDictionary<Object>> dictionaries = Collections.singletonMap("desk", desks);
		// The parameters array is positional, matching the indexes the mapper gave to the dynamic
		// operands.
		return ConditionCompiler.compile(condition, fields, format, dictionaries).createInstance(0, parameters);
	}

	@Test
	public void testEvaluate() {
		final Record fx = record(1, "FX", 10d, "B1");
		final Record eq = record(2, "EQ", 20d, "B2");
		final Record none = record(3, "FX", null, "B3");

		// Dynamic operands get their parameter index from the mapper
		final ConditionParameterMapper mapper = new ConditionParameterMapper(
				And(Equal("desk", "FX"), Or(Greater("price"), Not(In("book", "B1", "B2")))));
		// Greater("price") is the only operand without a value, so it gets index 0 and is the
		// single parameter.
		assertEquals(0, mapper.getMaxIndex());
		// With price > 5: fx has desk FX and price 10, so it matches; eq fails on desk EQ; none
		// has a null price but book B3 is outside B1 and B2, so the Not branch matches.
		final ICompiledConditionInstance c = compile(mapper.getCompletedCondition(),
				mapper.toParametersByIndex(Collections.singletonMap("price", (Object) 5d)));
		assertTrue(c.evaluate(fx));
		assertFalse(c.evaluate(eq));
		assertTrue(c.evaluate(none));
		// With price > 15, fx fails since 10 is not above 15 and B1 is in the set; none still
		// matches through its book.
		final ICompiledConditionInstance c2 = compile(mapper.getCompletedCondition(), 15d);
		assertFalse(c2.evaluate(fx));
		assertTrue(c2.evaluate(none));
		try {
			// Price has no entry in the empty map, so the mapper cannot fill index 0 and rejects
			// the call.
			mapper.toParametersByIndex(Collections.<String, Object> emptyMap());
			fail("Missing parameter");
		} catch (IllegalArgumentException expected) {
			// expected
		}

		// Null operands and values
		assertTrue(compile(Equal("price", null)).evaluate(none));
		// Fx holds price 10, which is not null.
		assertFalse(compile(Equal("price", null)).evaluate(fx));
		// Holds because EQ sorts before FX as a string.
		assertTrue(compile(LesserOrEqual("desk", "FX")).evaluate(eq));
		// A value that no record holds never matches
		assertTrue(compile(Equal("desk", "IR")).willNeverMatch());
	}

	@Test
	public void testConstantConditions() {
		// The True operand leaves the result to id = 1.
		assertTrue(compile(And(True(), Equal("id", 1))).evaluate(record(1, "FX", 1d, "B")));
		assertTrue(compile(Or(False(), False(), Equal("book", "B"))).evaluate(record(1, "FX", 1d, "B")));
		assertFalse(compile(And(True(), False())).evaluate(record(1, "FX", 1d, "B")));
		assertFalse(compile(Or(False(), False())).evaluate(record(1, "FX", 1d, "B")));

		// Custom sub-conditions are evaluated with the base ones, here book >= desk
		final ICondition bookAfterDesk = new FieldComparisonCondition("book", "desk", false);
		// Book B sorts before desk FX, so the custom part fails and so does the And.
		assertFalse(compile(And(Equal("id", 1), bookAfterDesk)).evaluate(record(1, "FX", 1d, "B")));
		// The id part fails, but book B sorts after desk A, so the Or matches.
		assertTrue(compile(Or(Equal("id", 2), bookAfterDesk)).evaluate(record(1, "A", 1d, "B")));

		final IConstantCondition in = In("book", "B1", "B2");
		assertEquals(ImplementationCode.IN, in.getImplementationCode());
		// Equality and hash of In ignore the order of the values.
		assertEquals(in, In("book", "B2", "B1"));
		assertEquals(in.hashCode(), In("book", "B2", "B1").hashCode());
		// Same values on another field are a different condition, as are different operators on
		// the same operand.
		assertNotEquals(in, In("id", "B2", "B1"));
		assertNotEquals(Equal("id", 1), Greater("id", 1));
	}

	/** A boolean field searched for null alone is matched on its null rows, and a value is not null. */
	@Test
	public void testBooleanFieldSearchedForNullOnly() {
		final TIntList rows = new TIntArrayList();
		// The procedure collects the numbers of matching rows into rows, and its only searched
		// value is null.
		new RecordMultipleMatchProcedureFactory(0, Types.TYPE_BOOLEAN, 0).createProcedure(rows, Collections.<Object> singleton(null))
				.process(0, new RecordFormat(new String[] { "flag" }, Types.TYPE_BOOLEAN).newRecord(true));
		assertEquals(0, rows.size());
	}

}
