package com.selsaren.store.selection.impl;

import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IFavoredContinuousCompositeSelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

/**
 * A {@link ContinuousCompositeSelection} that the datastore notifies before the other continuous
 * selections, built for {@link com.selsaren.store.selection.IFavoredCompositeSelection favored}
 * composite selections.
 */
public class FavoredContinuousCompositeSelection extends ContinuousCompositeSelection implements IFavoredContinuousCompositeSelection {

	/**
	 * Create a new favored continuous composite selection.
	 *
	 * @param cSelection a (favored) composite selection
	 * @param schema a multi-version datastore schema
	 * @param scheduler scheduler used to schedule task publishing transaction contents, null for the default one
	 */
	public FavoredContinuousCompositeSelection(ICompositeSelection cSelection, IMultiVersionDatastoreSchema schema, ITransactionPublishingScheduler scheduler) {
		// Nothing is added to the parent. The distinct type alone marks the selection as favored.
		// A null scheduler means the default one.
		super(cSelection, schema, scheduler);
	}

}
