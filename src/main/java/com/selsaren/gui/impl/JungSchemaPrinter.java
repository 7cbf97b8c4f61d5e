package com.selsaren.gui.impl;

import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Collection;
import java.util.StringJoiner;

/**
 * Shows the schema of a datastore in a window: a vertex for each store, and an arrow from each store to
 * the stores it references, labelled with the names of the references.
 */
public class JungSchemaPrinter extends JungDirectedGraphPrinter<String, IStoreMetadata, Collection<IReferenceMetadata>> {

	/**
	 * @param exitOnClose whether closing the window ends the program, or only closes the window
	 */
	public JungSchemaPrinter(boolean exitOnClose) {
		super(exitOnClose);
		// One edge holds every reference between two stores, so the label joins their names, e.g.
		// "owner, parent". An empty collection gives an empty label.
		setEdgeLabelTransformer(references -> {
			final StringJoiner names = new StringJoiner(", ");
			for (final IReferenceMetadata reference : references) {
				names.add(reference.getName());
			}
			return names.toString();
		});
	}

	/**
	 * Opens a window that shows the store graph of the datastore.
	 *
	 * @param title the title of the window
	 * @param datastore the datastore whose schema to show
	 */
	public void print(String title, IReadableDatastore datastore) {
		// The store graph is copied now, so the window shows the schema as it is at this call.
		print(title, datastore.getSchemaMetadata().getStoreGraph());
	}

}
