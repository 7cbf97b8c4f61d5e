package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.IUpdateWhereInfo;

import gnu.trove.list.array.TIntArrayList;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Work unit to execute an update where mutation.
 */
public class StorePartitionUpdateWhereUnit implements IStorePartitionWorkUnit {

	/**
	 * Null until consume accepts a unit of work; isEmpty reflects that.
	 */
	protected UpdateWhereExecutionInfo updateWhereExecutionInfo;
	
	/**
	 * Set to true as soon as we want to flush.
	 */
	protected final AtomicBoolean readyForFlush = new AtomicBoolean(false);
	

	@Override
	public boolean isEmpty() {
		return updateWhereExecutionInfo == null;
	}

	@Override
	public int getImpactSize() {
		// This unit has no fixed impact size, so callers must never ask it for one.
		throw new UnsupportedOperationException("This should not be called, we have no fixed impact size.");
	}

	@Override
	public void onWorkerException(Throwable t) {
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate update) {
		transaction.updateWhere(updateWhereExecutionInfo, update);
	}

	/**
	 * Accepts one UpdateWhere only, and only before a flush has started; any later data goes to
	 * another unit.
	 */
	@Override
	public boolean consume(Object data, WorkType type) {
		// we will not accept other updateWhere until this one is processed
		if (!readyForFlush.get() && type == WorkType.UpdateWhere && updateWhereExecutionInfo == null) {
			this.updateWhereExecutionInfo = (UpdateWhereExecutionInfo)data;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IStorePartitionWorkUnit forFlush() {
		// Only the first call hands the unit over for flushing; later calls get null, so it is
		// never flushed twice.
		if (readyForFlush.compareAndSet(false, true)) {
			return this;
		} else {
			return null;
		}
	}
	
	/**
	 * Immutable class to contain the update where execution info.
	 */
	public static class UpdateWhereExecutionInfo {
		protected final IUpdateWhereInfo updateWhereInfo;
		protected final int startRowRange;
		protected final int endRowRange;
		/**
		 * May be null, meaning the query is not limited to given rows; resubmits pass it on
		 * unchanged.
		 */
		protected final TIntArrayList rows;
		
		public UpdateWhereExecutionInfo(IUpdateWhereInfo updateWhereInfo, int startRowRange, int endRowRange, TIntArrayList rows) {
			this.updateWhereInfo = updateWhereInfo;
			this.startRowRange = startRowRange;
			this.endRowRange = endRowRange;
			this.rows = rows;
		}
		
		/**
		 * @return the updateWhereInfo
		 */
		public IUpdateWhereInfo getUpdateWhereInfo() {
			return updateWhereInfo;
		}
		
		/**
		 * @return the startRowRange
		 */
		public int getStartRowRange() {
			return startRowRange;
		}
		
		/**
		 * @return the endRowRange
		 */
		public int getEndRowRange() {
			return endRowRange;
		}
		
		/**
		 * @return the original rows where to apply updateWhere.
		 */
		public TIntArrayList getRows() {
			return rows;
		}
	}

}
