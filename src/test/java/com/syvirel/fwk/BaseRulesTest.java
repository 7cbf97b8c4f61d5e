/*
 * Checks framework helpers used by the datastore: message lookup from the datastore bundle,
 * printing of data sizes, pairs as map keys, a null-first natural order, the agent state machine,
 * a quantity monitor's indicators, and the set and iterator helpers of QfsCollections.
 */
package com.syvirel.fwk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.store.transaction.DatastoreTransactionException;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The rules of the framework that the datastore rests on: messages from the bundle, pairs as map
 * keys, natural order, agent life cycle, quantity indicators and set operands.
 */
public class BaseRulesTest {

	@Test
	public void testMessagesFromTheDatastoreBundle() {
		// The key is looked up in the "datastore" bundle, and the argument "b1" fills its quoted
		// slot.
		assertEquals("The \"b1\" branch already exists",
				new DatastoreTransactionException("datastore", "ERR_EXISTING_BRANCH", "b1").getMessage());
		final IllegalStateException cause = new IllegalStateException();
		// With the cause given first, the message arguments fill two slots in order, and the cause
		// is kept.
		final QuartetException withCause = new DatastoreTransactionException(cause, "datastore", "ERR_UNKNOWN_PARENT", "b2", "p");
		assertEquals("Cannot start \"b2\" branch because its parent does not exist: \"p\"", withCause.getMessage());
		assertSame(cause, withCause.getCause());
		// A key missing from the bundle still tells what happened
		assertEquals("NO_SUCH_KEY [7]", MessageUtil.formMessage("datastore", "NO_SUCH_KEY", new Object[] { 7 }));
	}

	@Test
	public void testPrintDataSize() {
		// Sizes step by 1024 and drop the decimals when the value is whole: 1536 is 1.5 KB and 64
		// << 20 is 64 MB.
		assertEquals("512 B", MessageUtil.printDataSize(512));
		assertEquals("1.5 KB", MessageUtil.printDataSize(1536));
		assertEquals("64 MB", MessageUtil.printDataSize(64L << 20));
	}

	@Test
	public void testPairsKeyMaps() {
		// Pairs with equal components find the same map entry, so a fresh Pair serves as a lookup
		// key, and two pairs of nulls are equal.
		final Map<IPair<String, Integer>, String> map = new HashMap<>();
		map.put(new Pair<>("node", 1), "task");
		assertEquals("task", map.get(new Pair<>("node", 1)));
		assertNull(map.get(new Pair<>("node", 2)));
		assertEquals(new Pair<>(null, null), new Pair<>(null, null));
	}

	@Test
	public void testNaturalOrderPutsNullFirst() {
		final NaturalOrderComparator comparator = new NaturalOrderComparator();
		assertTrue(comparator.compare(1, 2) < 0);
		assertTrue(comparator.compare("b", "a") > 0);
		// Null sorts before any value and compares equal only to null.
		assertTrue(comparator.compare(null, 0) < 0);
		assertTrue(comparator.compare(0, null) > 0);
		assertEquals(0, comparator.compare(null, null));
	}

	@Test
	public void testAgentLifeCycle() throws AgentException {
		// The flag is kept in an array so that the anonymous agent reads it while the test changes
		// it later.
		final boolean[] fail = { true };
		final AAtomicAgent agent = new AAtomicAgent() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void doStart(State previousState) throws AgentException {
				if (fail[0]) {
					throw new AgentException("cannot start");
				}
			}
			@Override
			protected void doPause(State previousState) {}
			@Override
			protected void doResume(State previousState) {}
			@Override
			protected void doStop(State previousState) {}
		};
		try {
			agent.start();
			fail("An agent starts only once initialized");
		} catch (AgentException e) {
			assertEquals(IAgent.State.CREATED, agent.getState());
		}
		// init moves the agent to INIT, the state it stays in when doStart throws.
		agent.init(null);
		try {
			agent.start();
			fail();
		} catch (AgentException e) {
			// A failed start leaves the agent initialized
			assertEquals(IAgent.State.INIT, agent.getState());
		}
		fail[0] = false;
		agent.start();
		agent.pause();
		agent.resume();
		assertEquals(IAgent.State.STARTED, agent.getState());
		agent.stop();
		assertEquals(IAgent.State.STOPPED, agent.getState());
	}

	@Test
	public void testQuantityIndicators() {
		final QuantityMonitor monitor = new QuantityMonitor("commit");
		// Before any record, COUNT is 0 while TOTAL has no value yet. After recording 2 and 5, the
		// total is 7 and the average is 7 / 2 = 3.5.
		assertEquals(0L, monitor.getIndicator("COUNT"));
		assertNull(monitor.getIndicator("TOTAL"));
		monitor.record(2);
		monitor.record(5);
		assertEquals(2L, monitor.getIndicator("COUNT"));
		assertEquals(5L, monitor.getIndicator("LATEST"));
		assertEquals(7L, monitor.getIndicator("TOTAL"));
		assertEquals(3.5, (Double) monitor.getIndicator("AVG"), 0);
	}

	@Test
	public void testCollections() {
		final Set<Object> set = Collections.singleton("a");
		// A Set comes back as the same object; a list with duplicates, or an array, becomes a set
		// of its distinct elements.
		assertSame(set, QfsCollections.castToSet(set));
		assertEquals(set, QfsCollections.castToSet(Arrays.asList("a", "a")));
		assertEquals(set, QfsCollections.castToSet(new Object[] { "a" }));
		@SuppressWarnings("unchecked")
		final Iterator<Integer> merged = QfsCollections.merge(new Iterator[] { Collections.emptyIterator(), Arrays.asList(1, 2).iterator(),
				Collections.emptyIterator(), Arrays.asList(3).iterator() });
		// The merged iterator skips the empty iterators and yields 1, 2, 3 in the order of the
		// iterators; expected ending at 4 shows that exactly three values came out.
		int expected = 1;
		while (merged.hasNext()) {
			assertEquals(expected++, (int) merged.next());
		}
		assertEquals(4, expected);
	}

}
