package com.selsaren.store.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.impl.ADelegateMultiVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.multiversion.squash.ISquashablePrimaryRecordIndexVersion;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IPrimaryRecordIndexTransaction;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.Set;

/**
 * A partial abstract implementation of the {@link IMultiVersionPrimaryRecordIndex} interface.<br>
 * This implementation assumes that the row index is stored using an {@link IIntegerArray}.<br>
 * The {@link IIntegerArray} is accessed in a multi-version manner using a intermediate versioned object like {@link MultiVersionIntegerArray}.<br>
 * Important methods still need to be given by sub-classes (refer to the abstract method list).<br>
 * 
 * @see IIntegerArray
 * @see MultiVersionIntegerArray 
 *
 */
public abstract class AMultiVersionPrimaryRecordIndex 
extends ADelegateMultiVersion<IPrimaryRecordIndex,
							IPrimaryRecordIndexTransaction,
							ISquashablePrimaryRecordIndexVersion,
							AMultiVersionPrimaryRecordIndex.PrimaryRecordIndexVersion,
							IIntegerArrayTransaction,
							ISquashableIntegerArrayVersion> 
implements IMultiVersionPrimaryRecordIndex {

	/** The names of the key fields (the ones accessed by the index directly) **/
	protected final List<String> fieldNames;
	
	/**
	 * The field names list is kept by reference.
	 */
	public AMultiVersionPrimaryRecordIndex(ITransactionalMultiVersion delegateController, List<String> fieldNames) {
		super(delegateController);
		this.fieldNames = fieldNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MultiVersionIntegerArray getDelegate() {
		return (MultiVersionIntegerArray) delegate;
	}
	
	/**
	 * Looks up the row of the given record in the given index.
	 */
	protected abstract int getRow(IRecordReader record, IIntegerArray index);

	/**
	 * Looks up the row at the given point in the given index.
	 */
	protected abstract int getRow(int[] point, IIntegerArray index);

	/**
	 * Looks up the row of the given key in the given index.
	 */
	protected abstract int getRow(int key, IIntegerArray index);
	
	/**
	 * @param point - a location as a slice of a record
	 * @return the index mapped value at the given location
	 */
	protected abstract int mapValue(int[] point);
		
	/**
	 * @param point - a location as a slice of a record
	 * @return the integer value at the given location
	 * @see #mapValue(int[])
	 */
	protected abstract int getKey(int[] point, IIntegerArray index);
	
	/**
	 * @return The internal dictionary used by the index.
	 */
	protected abstract IWritableDictionary<?> getDictionary();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PrimaryRecordIndexVersion createVersion(ISquashableIntegerArrayVersion delegateVersion) {
		return new PrimaryRecordIndexVersion(delegateVersion);
	}

	/** Creates the object used to perform index transactions
	 * 
	 * @param delegateTransaction
	 */
	@Override
	abstract protected IPrimaryRecordIndexTransaction createNewTransaction(IIntegerArrayTransaction delegateTransaction);
	
	/**
	 * Acquires a fast fence from the {@link ActiveCollector}.
	 */
	protected Object acquireFence() {
		// The fence must be released with releaseFence, in a finally block.
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Releases a fence acquired with {@link #acquireFence()}.
	 * @param fence an opaque fence type
	 */
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/**
	 * A read-only version of the index. Lookups fail once the version has been marked as
	 * discarded.
	 */
	protected class PrimaryRecordIndexVersion extends ADelegateMultiVersion<IPrimaryRecordIndex, IPrimaryRecordIndexTransaction, ISquashablePrimaryRecordIndexVersion, PrimaryRecordIndexVersion, IIntegerArrayTransaction, ISquashableIntegerArrayVersion>.ADelegateVersion implements ISquashablePrimaryRecordIndexVersion {
		/**
		 * Marked volatile so that markAsDiscarded on one thread is seen by readers on other
		 * threads.
		 */
		protected volatile boolean isDiscarded;
		
		public PrimaryRecordIndexVersion(ISquashableIntegerArrayVersion delegateVersion) {
			super(delegateVersion);
		}
		
		@Override
		public int getRow(IRecordReader record) {
			// The fence is held while the lookup runs so the version's memory is not collected
			// during the read. The discard check after the lookup rejects any result read from a
			// version that was discarded meanwhile.
			final Object fence = AMultiVersionPrimaryRecordIndex.this.acquireFence();
			try{
				int result = AMultiVersionPrimaryRecordIndex.this.getRow(record, delegateVersion);
				assertNotDiscarded();
				return result;
			}finally{
				AMultiVersionPrimaryRecordIndex.this.releaseFence(fence);
			}		
		}

		@Override
		public int getRow(int[] point) {
			final Object fence = AMultiVersionPrimaryRecordIndex.this.acquireFence();
			try{
				int result = AMultiVersionPrimaryRecordIndex.this.getRow(point, delegateVersion);
				assertNotDiscarded();
				return result;
			}finally{
				AMultiVersionPrimaryRecordIndex.this.releaseFence(fence);
			}
		}

		@Override
		public int getRow(int key) {
			final Object fence = AMultiVersionPrimaryRecordIndex.this.acquireFence();
			try{
				int result = AMultiVersionPrimaryRecordIndex.this.getRow(key, delegateVersion);
				assertNotDiscarded();
				return result;
			}finally{
				AMultiVersionPrimaryRecordIndex.this.releaseFence(fence);
			}
		}

		/**
		 * Like getRow, this method takes a fence and makes a discard check.
		 */
		@Override
		public int getKey(int[] point) {
			final Object fence = AMultiVersionPrimaryRecordIndex.this.acquireFence();
			try{
				int result = AMultiVersionPrimaryRecordIndex.this.getKey(point, delegateVersion);
				assertNotDiscarded();
				return result;
			}finally{
				AMultiVersionPrimaryRecordIndex.this.releaseFence(fence);
			}
		}

		@Override
		public int mapValue(int[] point) {
			return AMultiVersionPrimaryRecordIndex.this.mapValue(point);
		}
		
		@Override
		public IWritableDictionary<?> getDictionary() {
			return AMultiVersionPrimaryRecordIndex.this.getDictionary();
		}
		
		@Override
		public int[] getKeyFields() {
			return AMultiVersionPrimaryRecordIndex.this.getKeyFields();
		}

		@Override
		public void squash(ISquashablePrimaryRecordIndexVersion versionBefore, Set<ISquashablePrimaryRecordIndexVersion> forcefullyDiscardedVersions) {
			// A null previous version is passed through as a null delegate version.
			ISquashableIntegerArrayVersion delegateVersioNBefore = versionBefore == null ? null : versionBefore.getDelegateVersion();
			
			// The set of forcefully discarded versions is not forwarded, and null is passed in its
			// place.
			delegateVersion.squash(delegateVersioNBefore, null);
		}
		
		@Override
		public void squashAllAfter() {
			delegateVersion.squashAllAfter();
		}
		
		@Override
		public String toString() {
			return "PRIV@" + hashCode();
		}
		
		@Override
		public void markAsDiscarded() {
			this.isDiscarded = true;
		}
		
		protected void assertNotDiscarded() {
			// Throws DiscardedEpochException, naming the epoch of this version.
			if (this.isDiscarded) {
				throw new DiscardedEpochException("This version has been garbage collected " + getEpoch());
			}
		}
	}
	
	/**
	 * A partial implementation of the {@link IPrimaryRecordIndexTransaction}
	 * @see IIntegerArrayTransaction
	 */
	protected abstract class APrimaryRecordTransaction extends PlainDelegateTransaction 
														implements IPrimaryRecordIndexTransaction {
		public APrimaryRecordTransaction(IIntegerArrayTransaction delegateTransaction) {
			super(delegateTransaction);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getRow(IRecordReader record) {
			return AMultiVersionPrimaryRecordIndex.this.getRow(record, delegateTransaction);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getRow(int[] point) {
			return AMultiVersionPrimaryRecordIndex.this.getRow(point, delegateTransaction);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getRow(int key) {
			return AMultiVersionPrimaryRecordIndex.this.getRow(key, delegateTransaction);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getKey(int[] point) {
			return AMultiVersionPrimaryRecordIndex.this.getKey(point, delegateTransaction);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int mapValue(int[] point) {
			return AMultiVersionPrimaryRecordIndex.this.mapValue(point);
		}

		@Override
		public abstract int index(IRecordReader record, int row);
	}
	
}
