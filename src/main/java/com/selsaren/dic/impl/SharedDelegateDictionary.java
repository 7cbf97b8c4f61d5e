package com.selsaren.dic.impl;

import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link IConcurrentDictionary} by synchronizing the underlying dictionary using a simple {@link ReentrantLock}.
 *
 * @param <K> The type of the keys.
 */
public class SharedDelegateDictionary<K> implements IConcurrentDictionary<K> {

	private static final long serialVersionUID = 4751679631725493155L;
	/**
	 * Writes go through the lock; reads are passed straight through without it.
	 */
	protected final IWritableDictionary<K> underlying;
	protected final ReentrantLock lock;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param underlying The underlying writable dictionary to wrap using a reentrant lock.
	 */
	public SharedDelegateDictionary(IWritableDictionary<K> underlying) {
		this(underlying, new ReentrantLock());
	}

	/**
	 * Creates a new instance of this class.
	 *
	 * @param underlying The underlying writable dictionary to wrap using the specified reentrant lock.
	 * @param lock The mutual exclusive lock to use for this dictionary.
	 */
	public SharedDelegateDictionary(IWritableDictionary<K> underlying, ReentrantLock lock) {
		// Only checked with assertions enabled; wrapping an already concurrent dictionary just
		// adds lock cost.
		assert!(underlying instanceof IConcurrentDictionary) : "The underlying dictionary is already safe. Synchronizing it is pure loss.";
		this.underlying = underlying;
		this.lock = lock;
	}

	/**
	 * @return The mutual exclusive lock used by this dictionary to synchronize the underlying dictionary.
	 */
	public ReentrantLock getLock() {
		return this.lock;
	}

	/**
	 * @return The underlying dictionary.
	 */
	public IWritableDictionary<K> getUnderlying() {
		return this.underlying;
	}

	@Override
	public K read(int position) {
		return this.underlying.read(position);
	}

	@Override
	public double readDouble(int position) {
		return this.underlying.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return this.underlying.readFloat(position);
	}

	@Override
	public int readInt(int position) {
		return this.underlying.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return this.underlying.readLong(position);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getPosition(K key) {
		return this.underlying.getPosition(key);
	}

	@Override
	public int getDoublePosition(double key) {
		return this.underlying.getDoublePosition(key);
	}

	@Override
	public int getFloatPosition(float key) {
		return this.underlying.getFloatPosition(key);
	}

	@Override
	public int getIntPosition(int key) {
		return this.underlying.getIntPosition(key);
	}

	@Override
	public int getLongPosition(long key) {
		return this.underlying.getLongPosition(key);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		return this.underlying.getKeyUpdate(from, to);
	}

	@Override
	public int map(K object) {
		// Spins instead of blocking: while another thread holds the lock, a key already present is
		// returned at once; only absent keys wait for the lock.
		while (!this.lock.tryLock()) {
			/*
			 * we use the lock as a bailing condition for the case when another thread is putting a huge number of new keys:
			 * while we wait for objects already mapped, we just bail out with the position of the mapped key.
			 */

			int pos = getPosition(object);
			if (pos != -1) {
				/*
				 * we get out of the lock: once the key is mapped it can stay that way, so this operation is safe and won't mess anything up
				 */
				return pos;
			}
		}
		try {
			// Mapping a new key happens only under the lock, so two threads never insert the same
			// key twice.
			return this.underlying.map(object);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapDouble(double key) {
		while (!this.lock.tryLock()) {
			/*
			 * we use the lock as a bailing condition for the case when another thread is putting a huge number of new keys:
			 * while we wait for objects already mapped, we just bail out with the position of the mapped key.
			 */
			int pos = getDoublePosition(key);
			if (pos != -1) {
				/*
				 * we get out of the lock: once the key is mapped it can stay that way, so this operation is safe and won't mess anything up
				 */
				return pos;
			}
		}
		try {
			return this.underlying.mapDouble(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapFloat(float key) {
		while (!this.lock.tryLock()) {
			/*
			 * we use the lock as a bailing condition for the case when another thread is putting a huge number of new keys:
			 * while we wait for objects already mapped, we just bail out with the position of the mapped key.
			 */
			int pos = getFloatPosition(key);
			if (pos != -1) {
				/*
				 * we get out of the lock: once the key is mapped it can stay that way, so this operation is safe and won't mess anything up
				 */
				return pos;
			}
		}
		try {
			return this.underlying.mapFloat(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapInt(int key) {
		while (!this.lock.tryLock()) {
			/*
			 * we use the lock as a bailing condition for the case when another thread is putting a huge number of new keys:
			 * while we wait for objects already mapped, we just bail out with the position of the mapped key.
			 */
			int pos = getIntPosition(key);
			if (pos != -1) {
				/*
				 * we get out of the lock: once the key is mapped it can stay that way, so this operation is safe and won't mess anything up
				 */
				return pos;
			}
		}
		try {
			return this.underlying.mapInt(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int mapLong(long key) {
		while (!this.lock.tryLock()) {
			/*
			 * we use the lock as a bailing condition for the case when another thread is putting a huge number of new keys:
			 * while we wait for objects already mapped, we just bail out with the position of the mapped key.
			 */
			int pos = getLongPosition(key);
			if (pos != -1) {
				/*
				 * we get out of the lock: once the key is mapped it can stay that way, so this operation is safe and won't mess anything up
				 */
				return pos;
			}
		}
		try {
			return this.underlying.mapLong(key);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public void clear() {
		// Blocking lock here, since clear has no lookup to fall back on while waiting.
		this.lock.lock();
		try {
			this.underlying.clear();
		} finally {
			this.lock.unlock();
		}

	}

	@Override
	public long map(K key, IDictionaryAction<K> mappingAction, IDictionaryAction<K> existingKeyAction) {
		// Callbacks are not supported; with both absent this behaves as the plain map.
		if ((null == mappingAction) && (null == existingKeyAction)) {
			// Only the usual map case is supported.
			return map(key);
		}

		throw new UnsupportedOperationException("This dictionary only supports standard map.");
	}

	@Override
	public void destroy() {
		// Called without the lock, so callers must stop all mapping first.
		this.underlying.destroy();

	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder().withChild(this.underlying.getMemoryStatistic()).withCreatorClass(getClass()).build();
	}
}
