package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.concurrent.impl.ExecJoinAction;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Abstract {@link Externalizable} {@link IConcurrentDictionary} using the Christmas Algorithm for concurrent hashing,
 * backed by an underlying {@link InnerChristmasDictionary}.
 *
 * @param <K>
 *          type of keys
 */
public abstract class AChristmasDictionary<K> implements IConcurrentDictionary<K>, Externalizable {

	private static final long serialVersionUID = 1L;

	// Padding around the size field
	protected volatile int p0;
	protected volatile int p1;
	protected volatile int p2;
	protected volatile int p3;
	protected volatile int p4;
	protected volatile int p5;
	protected volatile int p6;
	protected volatile int p7;
	protected volatile int p8;
	protected volatile int p9;
	protected volatile int p10;
	protected volatile int p11;
	protected volatile int p12;
	protected volatile int p13;
	protected volatile int p14;
	protected volatile int p15;

	/** Number of keys in the dictionary, updated through {@link #tryIncrementSize}. */
	protected volatile int size;

	protected volatile int q0;
	protected volatile int q1;
	protected volatile int q2;
	protected volatile int q3;
	protected volatile int q4;
	protected volatile int q5;
	protected volatile int q6;
	protected volatile int q7;
	protected volatile int q8;
	protected volatile int q9;
	protected volatile int q10;
	protected volatile int q11;
	protected volatile int q12;
	protected volatile int q13;
	protected volatile int q14;
	protected volatile int q15;
	protected volatile int r0;
	protected volatile int r1;
	protected volatile int r2;
	protected volatile int r3;
	protected volatile int r4;
	protected volatile int r5;
	protected volatile int r6;
	protected volatile int r7;
	protected volatile int r8;
	protected volatile int r9;
	protected volatile int r10;
	protected volatile int r11;
	protected volatile int r12;
	protected volatile int r13;
	protected volatile int r14;
	protected volatile int r15;

	/**
	 * @return an instance of {@link InnerChristmasDictionary} to use as the wrapped dictionary
	 *
	 * @param order
	 * @param nullValue
	 */
	protected abstract InnerChristmasDictionary<K> createInnerDictionary(int order, K nullValue);

	/** Reference to the underlying {@link InnerChristmasDictionary} for this class **/
	protected volatile InnerChristmasDictionary<K> dictionary;

	/** Resize action for this class **/
	protected volatile AChristmasDictionary<K>.ResizeTask resizeTask;

	/**
	 * Constructor
	 * @param initialCapacity
	 * @param nullValue
	 */
	public AChristmasDictionary(int initialCapacity, K nullValue) {
		// Uses the allocator obtained with false, which writeExternal later records as a boolean
		// so deserialization rebuilds the same kind.
		this(initialCapacity, nullValue, Chunks.allocator(false));
	}

	/**
	 * Constructor
	 * @param initialCapacity
	 * @param nullValue
	 * @param allocator
	 */
	public AChristmasDictionary(int initialCapacity, K nullValue, IChunkAllocator allocator) {
		this.allocator = allocator;
		// The inner table holds 2^order slots; the order is derived from the requested capacity,
		// so 16 gives order 4 if getOrder returns the smallest n with 2^n >= capacity.
		dictionary = createInnerDictionary(UnsafeUtil.getOrder(initialCapacity), nullValue);
	}

	/**
	 * @return the registered null value or null if {@link #isNullable()} is false
	 */
	public K getNullValue() {
		// This base class is never nullable, so no null value is registered; subclasses that
		// accept null must override this together with isNullable.
		return null;
	}

	/**
	 * @return the collection size of this dictionary
	 */
	public int size() {
		return size;
	}

	@Override
	public synchronized void clear() {
		// Synchronized so two concurrent clears cannot interleave; the size, the pending resize
		// and the inner table are all reset so an old resize task cannot install a stale table.
		size = 0;
		resizeTask = null;
		dictionary = createInnerDictionary(UnsafeUtil.getOrder(DEFAULT_INITIAL_CAPACITY), getNullValue());
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	/**
	 * Releases all resources
	 */
	@Override
	public void destroy() {
		dictionary.destroy();
	}

	/**
	 * Read using the externalized format
	 *
	 * @param in
	 * @param nullValue
	 */
	public void readExternal(ObjectInput in, K nullValue) throws IOException, ClassNotFoundException {
		// The boolean written by writeExternal selects the allocator, so both methods must keep
		// writing and reading it first.
		allocator = Chunks.allocator(in.readBoolean());
		final int size = in.readInt();
		InnerChristmasDictionary<K> dic;
		if (size > 0) {
			// Sizes the table from the stored key count so reading the keys back does not trigger
			// a chain of resizes.
			dic = createInnerDictionary(UnsafeUtil.getOrder(size), nullValue);
		} else {
			// Create an empty dictionary.
			dic = createInnerDictionary(UnsafeUtil.getOrder(DEFAULT_INITIAL_CAPACITY), nullValue);
		}

		// An empty stream carries no keys after the count, so reading must stop here to stay
		// aligned with writeExternal.
		if (size > 0) {
			readAndMapSerializedKeys(in, dic, size);
		}

		// Assign the fields last
		dictionary = dic;
		// The table and size are published only after every key is mapped, so readers never see a
		// partly loaded dictionary.
		this.size = size;
	}

	/**
	 * Handles reading and efficiently mapping each read key to {@code dic}, using the object input {@code in}.
	 *
	 * @param in
	 * @param dic
	 * @param size
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected abstract void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<K> dic, int size)
			throws IOException, ClassNotFoundException;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Records whether this is the transient allocator; readExternal relies on this being the
		// first value in the stream.
		out.writeBoolean(allocator.getTransientAllocator() == allocator);
		final int size = this.size;
		out.writeInt(size);
		// Keys are written only when non-empty, matching the size > 0 checks in readExternal.
		if (size != 0) {
			dictionary.writeSerializedKeys(out);
		}
	}

	// /////////////////////////////////////
	// # Domain-specific hash methods
	// ////////////////////////////////////

	protected boolean equalsKeys(K key1, K key2) {
		return key1.equals(key2);
	};

	/** @return the hash code of the given key */
	protected int hash(K key) {
		return key.hashCode();
	};

	/** @return the hash code of the given 64-bit key */
	protected int hashLong(long key) {
		// Folds the upper 32 bits into the lower ones, the same formula as Long.hashCode, so longs
		// differing only in high bits still hash apart.
		return (int) (key ^ (key >>> 32));
	};

	/** @return the hash code of the given 64-bit floating-point key */
	protected int hashDouble(double key) {
		return Double.valueOf(key).hashCode();
	};

	/** @return the hash code of the given 32-bit floating-point key */
	protected int hashFloat(float key) {
		return Float.valueOf(key).hashCode();
	}

	/**
	 * Mixes the bits of {@code h}: right-shift XORs of {@code h} with itself, alternated with multiplications
	 * by constants. This "redirects" high-bits of an integer
	 *
	 * @param h
	 *          the hashcode to compute
	 * @return the redirected hashcode
	 */
	public static final int regularizeHash(int h) {
		// Hashtables here use power-of-two sizes and mask the low bits, so the high bits must be
		// mixed down; without this, small integers hashing to themselves would crowd neighbouring
		// slots.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae3d;
		h ^= h >>> 16;
		return h;
	}

	/** Extracts and returns the hash of the corresponding slot. */
	protected int getHash(long slotVal) {
		return InnerChristmasDictionary.getHash(slotVal);
	}

	/**
	 * Initialize the key chunk.
	 *
	 * @param chunk
	 * @param key
	 */
	abstract protected void initializeKeyChunk(final IChunk<K> chunk, final K key);

	@Override
	public long map(K key, IDictionaryAction<K> mappingAction, IDictionaryAction<K> existingKeyAction) {
		// The same regularized hash must be used for mapping and lookup, or existing keys would
		// not be found.
		final int h = regularizeHash(hash(key));
		return dictionary.mapObject(key, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(K key) {
		// The cast keeps the low 32 bits, which drops flags such as NEW_MAPPING at bit 32 and
		// leaves only the position.
		return (int) map(key, null, null);
	}

	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public K read(int position) {
		return dictionary.readObject(position);
	}

	/** {@inheritDoc} */
	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPosition(K key) {
		// Null is never stored in this dictionary, so lookup returns -1 without hashing;
		// hash(null) would otherwise throw.
		if (key == null) {
			return -1;
		}
		final int h = regularizeHash(hash(key));
		return dictionary.getObjectPosition(key, h);
	}

	/** {@inheritDoc} */
	@Override
	public int getDoublePosition(double key) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public int getFloatPosition(float key) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public int getIntPosition(int key) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public int getLongPosition(long key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Handles the resize action from {@code dic} depending on if the dictionary has already been resized.
	 *
	 * @param dic
	 * @return an up-to-date dictionary instance resulting from the resizing, or not
	 */
	protected InnerChristmasDictionary<K> resize(final InnerChristmasDictionary<K> dic) {

		// Retries until it either returns a larger table or helps finish the resize in progress; a
		// thread only leaves by returning or throwing.
		for (;;) {
			final InnerChristmasDictionary<K> currentDic = dictionary;
			// Another thread already swapped the table; a larger order means the resize is done,
			// while a smaller one would mean the table went backwards.
			if (currentDic != dic) {
				if (currentDic.order > dic.order) {
					return currentDic;
				}
				throw new IllegalStateException();
			}
			// No need to resize yet. Actually, this should never happen
			if (this.size < 1 << (currentDic.order)) {
				throw new IllegalStateException();
			}
			AChristmasDictionary<K>.ResizeTask currentTask = this.resizeTask;
			// A new task is needed when none exists or the last finished task resized a smaller
			// table than the current one.
			if ((currentTask == null) || (currentTask.isDone() && (currentTask.order < currentDic.order))) {
				final AChristmasDictionary<K>.ResizeTask newTask = new ResizeTask(currentDic);
				// Only the thread whose CAS wins runs the resize; losers reread the field and help
				// the winning task.
				if (casResizeAction(this, currentTask, newTask)) {
					return newTask.invoke();
				}
				currentTask = this.resizeTask;
			}
			// Helps only a task working on this table or an older one, so a thread never waits on
			// a resize it did not trigger.
			if ((currentTask != null) && (currentTask.order <= dic.order)) {
				currentTask.helpJoin();
			}
		}
	}

	/**
	 * Builds a table of twice the slots of the one it was given; other threads can join it through
	 * helpJoin.
	 */
	protected final class ResizeTask extends RecursiveTask<InnerChristmasDictionary<K>> {

		private static final long serialVersionUID = 1L;

		/**
		 * Order of the table being resized, captured at construction so it stays valid after
		 * dicToResize is cleared.
		 */
		protected final int order;

		/**
		 * Non-null while the resize runs; helpers poll it, and clearing it signals completion.
		 */
		protected volatile InnerChristmasDictionary<K> dicToResize;

		/**
		 * Rehash subtasks published so waiting threads can run unreserved ones instead of only
		 * blocking.
		 */
		protected volatile AtomicReferenceArray<ExecJoinAction> extraTasks;

		/** Default constructor */
		public ResizeTask(InnerChristmasDictionary<K> dicToResize) {
			super();
			this.order = dicToResize.order;
			this.dicToResize = dicToResize;
		}

		// Signalling of the threads waiting for the resize, through the monitor of the resized dictionary.

		protected void signalWaiter(InnerChristmasDictionary<K> sync) {
			synchronized (sync) {
				sync.notify();
			}
		}

		protected void signalAllWaiters(InnerChristmasDictionary<K> sync) {
			synchronized (sync) {
				sync.notifyAll();
			}
		}

		/**
		 * The field is rechecked inside the monitor, and it is cleared and notified under the same
		 * monitor, so a waiter cannot miss the final signal and block forever.
		 */
		protected void awaitSignal() {
			Object sync;
			if ((sync = this.dicToResize) != null) {
				synchronized (sync) {
					try {
						if ((sync = this.dicToResize) != null) {
							sync.wait();
						}
					} catch (InterruptedException e) {
						throw new QuartetRuntimeException(e);
					}
				}
			}
		}

		@Override
		protected InnerChristmasDictionary<K> compute() {
			final AChristmasDictionary<K> parent = AChristmasDictionary.this;
			final InnerChristmasDictionary<K> dicToResize = this.dicToResize;
			// Guards against a clear or another resize having replaced the table after this task
			// was created.
			if (parent.dictionary != this.dicToResize) {
				throw new IllegalStateException("Expected dictionary " + parent.dictionary + " instead of " + this.dicToResize);
			}
			InnerChristmasDictionary<K> newDic;
			try {
				// Create the new dictionary
				newDic = parent.createInnerDictionary(order + 1, parent.getNullValue());
				// Rehash in parallel for large datasets
				rehash(dicToResize, newDic);
				// Expand the keys.
				newDic.expandKeys(dicToResize);
			} finally {
				// Cleared in finally so waiters are released even when allocation or rehash
				// throws; otherwise helpJoin would loop forever.
				this.dicToResize = null;
				signalAllWaiters(dicToResize);
			}
			// The new table is published only on success, after its keys are expanded, so readers
			// never see a half-filled table.
			synchronized (parent) {
				if (parent.dictionary != dicToResize) {
					return parent.dictionary;
				}
				parent.dictionary = newDic;
			}
			return newDic;
		}

		protected void rehash(InnerChristmasDictionary<K> oldDic, InnerChristmasDictionary<K> newDic) {
			// Below order 12 the table is small enough to rehash on this thread; larger tables are
			// split into subtasks.
			if (oldDic.order >= 12) {
				// Slot count of the new table, e.g. order 12 gives 1 << 13 = 8192 slots.
				long htSize = 1L << (oldDic.order + 1);
				int numTasks = InnerChristmasDictionary.RehashAction.computeNumTasks(htSize);
				final AtomicReferenceArray<ExecJoinAction> tasks = new AtomicReferenceArray<ExecJoinAction>(numTasks);
				this.extraTasks = tasks;
				final boolean inPool = ForkJoinTask.inForkJoinPool();
				long startSlot = 0;
				for (int t = 0; t < numTasks; t++) {
					// Each subtask covers at most 4096 slots, e.g. 8192 slots give two ranges [0,
					// 4096) and [4096, 8192).
					long endSlot = Math.min(htSize, startSlot + 4096L);
					InnerChristmasDictionary.RehashAction<K> action = new InnerChristmasDictionary.RehashAction<K>(oldDic, newDic, startSlot, endSlot);
					startSlot = endSlot;
					tasks.set(t, action);
					// Forks only inside a fork-join pool; elsewhere the tasks are run later by
					// execJoin or by helpers.
					if (inPool) {
						action.fork();
					}
					// Wakes one waiter per published task so waiting threads can take that task.
					signalWaiter(oldDic);
				}
				signalAllWaiters(oldDic);
				// Joins the tasks in reverse fork order; execJoin runs any task not yet taken, so
				// every range is rehashed before the keys are expanded.
				for (int t = numTasks - 1; t >= 0; t--) {
					tasks.get(t).execJoin();
				}
				this.extraTasks = null;
			} else {
				newDic.rehash(oldDic);
			}
		}

		/**
		 * Helps run unreserved rehash subtasks, then sleeps until signalled, repeating until the
		 * resize ends; join then rethrows any failure.
		 */
		public void helpJoin() {
			while (dicToResize != null) {
				final AtomicReferenceArray<ExecJoinAction> extraTasks = this.extraTasks;
				if (extraTasks != null) {
					int numTasks = extraTasks.length();
					for (int i = 0; i < numTasks; i++) {
						final ExecJoinAction task = extraTasks.get(i);
						if ((task != null) && !task.isReserved()) {
							task.tryInvoke();
						}
					}
				}
				awaitSignal();
			}
			join();
		}
	}


	// ////////////////////////
	// Unsafe !
	// ////////////////////////

	protected static final long sizeOffset = UnsafeUtil.getFieldOffset(AChristmasDictionary.class, "size"); //$NON-NLS-1$
	/**
	 * Raw field offsets used for CAS; renaming the size or resizeTask fields breaks these lookups.
	 */
	protected static final long resizeOffset = UnsafeUtil.getFieldOffset(AChristmasDictionary.class, "resizeTask"); //$NON-NLS-1$

	@SuppressWarnings("restriction")
	protected static final boolean tryIncrementSize(final AChristmasDictionary<?> dic, final int currentSize) {
		final int newSize = currentSize + 1;
		// int overflow past Integer.MAX_VALUE becomes negative, so the dictionary cannot grow
		// further and refuses the key instead of wrapping.
		if (newSize < 0) {
			throw new QuartetRuntimeException("The dictionary " + dic + " has reached it's maximum size."
				+ " No more values can be added to it."
				+ " To prevent this from happening please split your high cardinality fields in several fields, or reuse their values.");
		}
		// Fails if another thread changed the size meanwhile; callers must reread the size and
		// retry.
		return UnsafeUtil.compareAndSwapInt(dic, sizeOffset, currentSize, newSize);
	}

	@SuppressWarnings("restriction")
	protected static final <K> boolean casResizeAction(
		final AChristmasDictionary<K> dic,
		final AChristmasDictionary<K>.ResizeTask expectedValue,
		final AChristmasDictionary<K>.ResizeTask updatedValue) {
		return UnsafeUtil.compareAndSwapObject(dic, resizeOffset, expectedValue, updatedValue);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder()
				.withCreatorClass(getClass())
				.withChild(dictionary.getMemoryStatistic())
				.build();
	}

	@Override
	@JmxAttribute(desc = "The class of the dictionary.")
	public String getType() {
		return getClass().toString();
	}

	@Override
	@JmxAttribute(desc = "The size of the dictionary.")
	public int getSize() {
		// Reads the field directly, the same value as size().
		return this.size;
	}

	@Override
	@JmxAttribute(desc = "The order of the dictionary.")
	public int getOrder() {
		return this.dictionary.order;
	}

	@Override
	@JmxAttribute(desc = "The first 100 elements of the dictionary.")
	public List<String> getFirstElements() {
		int count = Math.min(100, getSize());
		List<String> elements = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			elements.add(String.format("%03d: %s", i, read(i)));
		}
		return elements;
	}

	/** allocator on which data is allocated. */
	protected IChunkAllocator allocator;

}
