/*
 * STAND-IN: the entry point of the outside licensing library, which no registry serves.
 * It always refuses: no key, file, setting, date or hook makes checkLicence() pass.
 */
package com.activeviam.lic.impl;

/**
 * Stand-in for the licensing library's checks: there is no licence, and the check always fails.
 */
public class Licensing {

	/** The only licence this stand-in knows: it enables nothing. */
	private static final ActiveViamLicense LICENSE = new ActiveViamLicense();

	private Licensing() {}

	/**
	 * Gives the installed licence.
	 *
	 * @return a licence that enables no component
	 */
	public static ActiveViamLicense getLicense() {
		return LICENSE;
	}

	/**
	 * Checks the installed licence.
	 *
	 * @return always false: this stand-in always refuses
	 */
	public static boolean checkLicence() {
		return false;
	}

}
