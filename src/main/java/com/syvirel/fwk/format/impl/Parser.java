package com.syvirel.fwk.format.impl;

import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link IParser} of the type its key names, in the form of the parser names of the literal types:
 * <ul>
 * <li>a scalar: "Object" and "string" (the text itself), "boolean", "int", "long", "float",
 * "double";</li>
 * <li>"date[pattern]": a {@link java.util.Date} in this {@link SimpleDateFormat} pattern;</li>
 * <li>an array of scalars, "int[]", "int[size]" or "int[size][separator]": the elements between
 * the separator ({@link #DEFAULT_SEPARATOR} if none), into an array of the scalar's class (e.g.
 * int[]); an empty text gives an empty array.</li>
 * </ul>
 * Type names are read in any letter case. As a variable plugin value, it parses any key of these
 * forms into a new parser.
 */
public class Parser extends PluginValue implements IParser<Object>, IVariablePluginValue {

	private static final long serialVersionUID = 1L;

	/** The separator of the elements of an array, when its key names none */
	public static final String DEFAULT_SEPARATOR = ";";

	/** A date key, holding the pattern */
	protected static final Pattern DATE = Pattern.compile("date\\[(.*)\\]", Pattern.CASE_INSENSITIVE);

	/** An array key, holding the element type, the size and the separator */
	protected static final Pattern ARRAY = Pattern.compile("(\\w+)\\[(\\d+)?\\](?:\\[(.+)\\])?");

	/** The scalar types, in lower case, and the classes of their array elements */
	protected static final Object[][] SCALARS = {
			{ "object", Object.class }, { "string", String.class }, { "boolean", boolean.class }, { "int", int.class },
			{ "long", long.class }, { "float", float.class }, { "double", double.class } };

	/** The type of the values, or of the elements of arrays, in lower case ("date" for dates) */
	protected final String type;

	/** The class of the elements, for arrays, else null */
	protected final Class<?> elementClass;

	/** The separator of the elements, for arrays */
	protected final String separator;

	/** The date format, for dates, used by one thread at a time */
	protected final SimpleDateFormat dateFormat;

	/**
	 * Constructor
	 * @param key the type of the parser, in one of the forms above
	 * @throws IllegalArgumentException if the key has none of these forms
	 */
	public Parser(String key) {
		super(key);
		final Matcher date = DATE.matcher(key);
		final Matcher array = ARRAY.matcher(key);
		// DATE is tried first, so "date[]" is a date parser with an empty pattern, never an array
		// of dates.
		if (date.matches()) {
			this.type = "date";
			// An invalid pattern throws IllegalArgumentException here, so parseKey gives null for
			// such a key.
			this.dateFormat = new SimpleDateFormat(date.group(1));
			this.elementClass = null;
			this.separator = null;
		} else {
			final boolean isArray = array.matches();
			// Locale.ROOT keeps "INT" matching "int" whatever the default locale.
			this.type = (isArray ? array.group(1) : key).toLowerCase(Locale.ROOT);
			this.elementClass = isArray ? scalarClass(type) : null;
			this.separator = isArray && array.group(3) != null ? array.group(3) : DEFAULT_SEPARATOR;
			this.dateFormat = null;
			// A bare "date", with no pattern, is no scalar and is rejected here.
			if (scalarClass(type) == null) {
				throw new IllegalArgumentException("No parser has the type " + key);
			}
		}
	}

	/**
	 * @param type a scalar type in lower case
	 * @return the class of its array elements, or null if it is no scalar type
	 */
	protected static Class<?> scalarClass(String type) {
		for (Object[] scalar : SCALARS) {
			if (scalar[0].equals(type)) {
				return (Class<?>) scalar[1];
			}
		}
		return null;
	}

	@Override
	public IVariablePluginValue parseKey(String description) {
		try {
			// Null tells the plugin this key has no known form, so it tries its next variable
			// value.
			return description == null ? null : new Parser(description);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public Object parse(CharSequence text) {
		final String value = text.toString();
		if (elementClass == null) {
			return parseScalar(value);
		}
		// An empty text would split into one empty element, so it gives an empty array instead.
		// The limit -1 keeps trailing elements: "1;2;" gives three, and the empty one fails as an
		// int. Quoting takes a separator such as "|" literally.
		final String[] elements = value.isEmpty() ? new String[0] : value.split(Pattern.quote(separator), -1);
		final Object array = Array.newInstance(elementClass, elements.length);
		for (int i = 0; i < elements.length; i++) {
			// Array.set unwraps the boxed scalar into a primitive element, e.g. "1;2" into int[]
			// {1, 2}.
			Array.set(array, i, parseScalar(elements[i]));
		}
		return array;
	}

	/**
	 * @param text a text
	 * @return its value of the type of this parser
	 */
	protected Object parseScalar(String text) {
		switch (type) {
		case "boolean":
			// Any text but "true", in any case, gives false; this never fails.
			return Boolean.valueOf(text.trim());
		case "int":
			return Integer.valueOf(text.trim());
		case "long":
			return Long.valueOf(text.trim());
		case "float":
			return Float.valueOf(text.trim());
		case "double":
			return Double.valueOf(text.trim());
		case "date":
			// SimpleDateFormat keeps state while parsing, so it is used by one thread at a time.
			synchronized (dateFormat) {
				try {
					return dateFormat.parse(text.trim());
				} catch (ParseException e) {
					throw new IllegalArgumentException("Cannot parse " + text + " as " + name, e);
				}
			}
		// Object and string keep the text untrimmed.
		default:
			return text;
		}
	}

}
