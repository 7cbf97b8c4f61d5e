/*
 * Tests a resource pool that keeps at most one released resource: an extra release goes to
 * discard, and acquire returns a pooled resource before creating a new one.
 */
package com.selsaren.fwk.recycling.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Recycling of per-call resources, as a store transaction borrows its trigger executions.
 */
public class AResourcePoolTest {

	@Test
	public void testReusesReleasedResourcesUpToTheTargetSize() {
		final List<StringBuilder> discarded = new ArrayList<>();
		final int[] created = { 0 };
		// Target size 1; the factory counts creations, so reuse can be told apart from creation.
		final AResourcePool<StringBuilder> pool = new AResourcePool<StringBuilder>(1, args -> {
			created[0]++;
			return new StringBuilder();
		}) {
			@Override
			public void discard(StringBuilder resource) {
				discarded.add(resource);
			}
		};
		final StringBuilder first = pool.acquire();
		final StringBuilder second = pool.acquire();
		assertNotSame(first, second);
		assertEquals(2, created[0]);
		pool.release(first);
		// The pool is full: the second one is discarded
		pool.release(second);
		assertEquals(1, discarded.size());
		assertSame(second, discarded.get(0));
		// The pooled resource comes back, and the factory is not called a third time.
		assertSame(first, pool.acquire());
		assertEquals(2, created[0]);
	}

}
