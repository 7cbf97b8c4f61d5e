/*
 * STAND-IN: the licence object of the outside licensing library, which no registry serves.
 * Only the member that MultiVersionDatastoreSchema calls is here; this stand-in enables nothing.
 */
package com.activeviam.lic.impl;

/**
 * Stand-in for the licence that the licensing library would read: it enables no component.
 */
public class ActiveViamLicense {

	/**
	 * Tells whether the licence enables the datastore component.
	 *
	 * @return always false: this stand-in holds no licence
	 */
	public boolean getDatastoreEnabled() {
		return false;
	}

}
