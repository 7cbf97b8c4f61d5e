package com.syvirel.fwk.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds messages: texts read from resource bundles, and data sizes for humans.
 */
public class MessageUtil {

	/** Units of {@link #printDataSize(long)}, each 1024 times the one before */
	protected static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	/**
	 * Reads a message from a resource bundle and fills in its parameters with
	 * {@link MessageFormat}.
	 *
	 * @param bundle the base name of the bundle, e.g. "datastore"
	 * @param messageKey the key of the message in the bundle
	 * @param parameters the values of the numbered placeholders
	 * @return the formatted message, or the key followed by the parameters when the bundle or key
	 *         is missing
	 */
	public static String formMessage(String bundle, String messageKey, Object[] parameters) {
		final String pattern;
		try {
			pattern = ResourceBundle.getBundle(bundle).getString(messageKey);
		} catch (MissingResourceException e) {
			// A missing bundle or key gives the key and its parameters instead of failing.
			return parameters == null || parameters.length == 0 ? messageKey : messageKey + " " + Arrays.toString(parameters);
		}
		// In the pattern a single quote must be doubled to appear.
		return MessageFormat.format(pattern, parameters == null ? new Object[0] : parameters);
	}

	/**
	 * Prints a size in bytes in the largest unit that keeps it at 1 or more, with at most two
	 * decimals, e.g. 1536 gives "1.5 KB".
	 *
	 * @param size the size in bytes
	 * @return the size for humans
	 */
	public static String printDataSize(long size) {
		int unit = 0;
		double value = size;
		// Math.abs scales negative sizes too; EB is the last unit, and a long never reaches 1024
		// EB. E.g. 1536 / 1024 = 1.5 KB, while 1023 stays in B.
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.ROOT keeps "." as the decimal point in every default locale.
		return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value) + " " + UNITS[unit];
	}

}
