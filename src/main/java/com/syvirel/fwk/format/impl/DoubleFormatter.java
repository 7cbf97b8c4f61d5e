package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with a {@link DecimalFormat} pattern in a locale, e.g. "#.##".
 */
public class DoubleFormatter implements IFormatter {

	/** The format, used by one thread at a time */
	protected final DecimalFormat format;

	/**
	 * Constructor
	 * @param locale the locale of the symbols
	 * @param pattern the {@link DecimalFormat} pattern
	 */
	public DoubleFormatter(Locale locale, String pattern) {
		// The locale sets the symbols, e.g. the decimal separator.
		this.format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
	}

	@Override
	public String format(Object value) {
		// DecimalFormat is not thread-safe, so each call holds the shared format while it formats.
		synchronized (format) {
			return format.format(value);
		}
	}

}
