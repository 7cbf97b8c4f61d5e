package com.selsaren.index;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.store.IDroppableComponent;

import gnu.trove.procedure.TIntProcedure;

/**
 * Interface describing the multiversion integer array
 */
public interface IMultiVersionIntegerArray extends ITransactionalMultiVersion, IDroppableComponent {

	/**
	 * @return
	 */
	@Override
	public ISquashableIntegerArrayVersion getMostRecentVersion();

	/**
	 * @param epoch
	 * @return
	 */
	@Override
	public IIntegerArrayVersion commit(IEpoch epoch);

	/**
	 * @return
	 */
	@Override
	public IIntegerArrayTransaction getTransaction();

	/**
	 * @return
	 */
	@Override
	public IIntegerArrayTransaction getOrCreateTransaction();

	/**
	 * @return
	 */
	public Runnable destroy();

	/**
	 * @return
	 */
	public boolean isTransient();

	/**
	 * Set up a procedure that will be called for each "int" value that is discarded from this object
	 *
	 * @param procedure
	 */
	public void setDiscardProcedure(IDiscardProcedure procedure);

	/**
	 * Procedure that can be notified of any "int" value that is discarded from a {@link IMultiVersionIntegerArray}
	 */
	public interface IDiscardProcedure extends TIntProcedure {

		/**
		 * Is call whenever a value is no longer needed because a newer transaction discarded a value.
		 *
		 * @param discardedValue
		 * @return
		 */
		@Override
		public boolean execute(int discardedValue);

	}
}
