package com.selsaren.memory.impl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Epoch based collector of the resources (chunks, blocks, versions) that are discarded while
 * readers may still use them.
 * <p>
 * A reader holds a fence while it touches such memory. A cleaner registered with
 * {@link #register(Runnable)} runs as soon as every fence acquired before its registration has been
 * released: at once when there is none, else on the release of the last of them. A fence that its
 * holder drops without releasing it stops blocking the cleaners once the garbage collector has
 * reclaimed it.
 * </p>
 */
public class ActiveCollector {

	/** The collector of the whole process */
	public static final ActiveCollector INSTANCE = new ActiveCollector();

	/** The cleaner that has nothing to release */
	public static final Runnable EMPTY_CLEANER = new Runnable() {

		@Override
		public void run() {
			// Nothing to release
		}

		@Override
		public String toString() {
			return "EMPTY_CLEANER";
		}
	};

	/** The fast fence held by the current thread, null if none */
	protected static final ThreadLocal<Object> FAST_FENCE = new ThreadLocal<>();

	/** Count of the registrations: a cleaner gets the value before its registration as epoch */
	protected final AtomicLong epoch = new AtomicLong();

	/** The fences not released yet */
	protected final Set<FenceReference> fences = ConcurrentHashMap.newKeySet();

	/** The registered cleaners not run yet, in epoch order (added and polled under the lock of this) */
	protected final Queue<Cleaner> pending = new ConcurrentLinkedQueue<>();

	/**
	 * Marks a read of memory that the collector may reclaim: while {@code needed}, the caller must
	 * hold a fence of this collector. It is a marker only, so that reads stay as cheap as unfenced
	 * ones: the protection comes from the fence held by the caller.
	 *
	 * @param needed whether the memory read next needs a fence
	 */
	public static void needsFencing(boolean needed) {
		// Marker only, see the javadoc
	}

	/**
	 * Acquires a fence for the current thread, unless it already holds a fast fence, in which
	 * case that outer fence protects the reads and null is returned.
	 *
	 * @return the fence to hand to {@link #releaseFastFence(Object)}, null if none was acquired
	 */
	public static Object acquireFastFence() {
		// Nested acquire on a thread that already holds a fast fence: null makes the matching
		// release do nothing, and the outer fence keeps protecting the reads.
		if (FAST_FENCE.get() != null) {
			return null;
		}
		final Object fence = INSTANCE.acquireFence();
		FAST_FENCE.set(fence);
		return fence;
	}

	/**
	 * Releases a fence acquired by {@link #acquireFastFence()} on the same thread.
	 *
	 * @param fence the fence, nothing is done when null
	 */
	public static void releaseFastFence(Object fence) {
		if (fence != null) {
			// Cleared before releasing, so the next acquire on this thread takes a new fence.
			FAST_FENCE.set(null);
			INSTANCE.releaseFence(fence);
		}
	}

	/**
	 * Merges cleaners into one that runs them all in the given order.
	 *
	 * @param cleaners the cleaners
	 * @return the merged cleaner, {@link #EMPTY_CLEANER} when none has anything to release
	 */
	public static Runnable merge(Runnable... cleaners) {
		return merge(Arrays.asList(cleaners));
	}

	/**
	 * Merges cleaners into one that runs them all in the order of the collection.
	 *
	 * @param cleaners the cleaners
	 * @return the merged cleaner, {@link #EMPTY_CLEANER} when none has anything to release
	 */
	public static Runnable merge(Collection<? extends Runnable> cleaners) {
		final List<Runnable> toRun = new ArrayList<>(cleaners.size());
		for (Runnable cleaner : cleaners) {
			// Filtered by identity, so a no-op cleaner of another instance is kept.
			if (cleaner != EMPTY_CLEANER) {
				toRun.add(cleaner);
			}
		}
		if (toRun.isEmpty()) {
			return EMPTY_CLEANER;
		} else if (toRun.size() == 1) {
			return toRun.get(0);
		}
		// The cleaners run in order; one that throws stops the rest.
		return new Runnable() {

			@Override
			public void run() {
				for (Runnable cleaner : toRun) {
					cleaner.run();
				}
			}
		};
	}

	/**
	 * Acquires a fence: no cleaner registered from now on runs before it is released.
	 *
	 * @return the fence to hand to {@link #releaseFence(Object)}
	 */
	public Object acquireFence() {
		final Fence fence = new Fence();
		fences.add(fence.reference);
		// Stamped after being published: a collection that sees the fence before the stamp keeps
		// every cleaner, and one that misses it came before this read, so the reader already sees
		// the memory swapped out by those cleaners' owners.
		fence.reference.epoch = epoch.get();
		return fence;
	}

	/**
	 * Releases a fence and runs the cleaners that no other fence still holds back.
	 *
	 * @param fence a fence acquired from this collector
	 */
	public void releaseFence(Object fence) {
		// The object must come from acquireFence of this collector, or the cast fails.
		fences.remove(((Fence) fence).reference);
		collect();
	}

	/**
	 * Registers the cleaner of resources that are no longer reachable for new readers: it runs once
	 * the fences acquired before this call are released, at once if there is none.
	 *
	 * @param cleaner the release to run
	 */
	public void register(Runnable cleaner) {
		if (cleaner == EMPTY_CLEANER) {
			return;
		}
		// Drawing the epoch and queueing under one lock keeps pending sorted by epoch. Collect
		// relies on this to stop at the first cleaner that is held back.
		synchronized (this) {
			pending.add(new Cleaner(epoch.getAndIncrement(), cleaner));
		}
		collect();
	}

	/**
	 * Runs, outside of the lock, every pending cleaner older than the oldest fence still held.
	 */
	protected void collect() {
		// Unlocked shortcut: a cleaner queued concurrently is collected by its own register call.
		if (pending.isEmpty()) {
			return;
		}
		final List<Runnable> toRun = new ArrayList<>();
		synchronized (this) {
			final long oldest = oldestFence();
			Cleaner head;
			// Strict test: a cleaner registered at epoch 5 moved the counter to 6. A fence stamped
			// 5 read the counter before that and holds it back; one stamped 6 does not.
			while ((head = pending.peek()) != null && head.epoch < oldest) {
				toRun.add(pending.poll().cleaner);
			}
		}
		// Run after leaving the lock, so a slow cleaner does not stall registrations and other
		// collections.
		for (Runnable cleaner : toRun) {
			cleaner.run();
		}
	}

	/**
	 * @return the epoch of the oldest fence held, {@link Long#MAX_VALUE} if none; fences that their
	 *         holder dropped without releasing them are forgotten
	 */
	protected long oldestFence() {
		long oldest = Long.MAX_VALUE;
		for (FenceReference reference : fences) {
			// Cleared means the holder dropped the fence without releasing it. The concurrent key
			// set allows removal while iterating. Such a fence stops blocking only at the next
			// collection.
			if (reference.get() == null) {
				fences.remove(reference);
			} else {
				oldest = Math.min(oldest, reference.epoch);
			}
		}
		return oldest;
	}

	/** The object handed to the holder of a fence */
	protected static final class Fence {

		/** The weak reference by which the collector tracks this fence */
		protected final FenceReference reference = new FenceReference(this);
	}

	/** The collector's view of a fence, cleared once its holder dropped it */
	protected static final class FenceReference extends WeakReference<Fence> {

		/** Epoch of the fence, the lowest until it is stamped so it holds back every cleaner */
		protected volatile long epoch = Long.MIN_VALUE;

		protected FenceReference(Fence fence) {
			super(fence);
		}
	}

	/** A registered cleaner with its epoch */
	protected static final class Cleaner {

		/**
		 * Value of the counter drawn by register; pending is ordered by it.
		 */
		protected final long epoch;
		protected final Runnable cleaner;

		protected Cleaner(long epoch, Runnable cleaner) {
			this.epoch = epoch;
			this.cleaner = cleaner;
		}
	}

}
