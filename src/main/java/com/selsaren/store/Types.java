/*
 * Packs a field type into one int. Dictionary and nullable are flags at 0x10000 and 0x20000, and
 * array and primitive are flags at 0x100 and 0x200. The content type sits in bits 12 to 15 (the
 * CONTENT_ code times 0x100), and the physical storage type sits in the low byte. createType sets
 * the flags and the content, then addPhysicalType derives the physical byte from them. The getters
 * and is-tests read these fields back by masking. The TYPE_ constants are built this way at class
 * load, and the string helpers map a code to a Java class name.
 */
package com.selsaren.store;

public class Types {

	// The following bitmask zones are used to
	// define a marker or a set of marker.
	// Markers are used to define a type with
	// specific properties.

	/**
	 * Attributes zone bitmask
	 */
	private static final int ZONE_ATTRIBUTES = 0x10000;
	/**
	 * Content type zone bitmask
	 */
	private static final int ZONE_JAVATYPE = 0x0100;
	/**
	 * Physical type zone bitmask
	 */
	private static final int ZONE_PHYSICAL = 0x0001;

	// Masks are used to create or test a zone value

	/**
	 * Masks the zone for physical type
	 */
	private static final int MASK_ZONE = 0x00FF;
	/**
	 * Masks for dictionary attribute
	 */
	private static final int MASK_DICTIONARY = ZONE_ATTRIBUTES * 1;
	/**
	 * Masks for nullability attribute
	 */
	private static final int MASK_NULLABLE = ZONE_ATTRIBUTES * 2;
	/**
	 * Masks for array attribute
	 */
	private static final int MASK_ARRAY = ZONE_JAVATYPE * 1;
	/**
	 * Masks for primitive attribute
	 */
	private static final int MASK_PRIMITIVE = ZONE_JAVATYPE * 2;
	/**
	 * Masks for content type
	 */
	private static final int MASK_CONTENT = 0xF000;

	// Content types definition
	public static final int CONTENT_BOOLEAN = 0x0000;
	/**
	 * Content codes are multiples of 0x10 below 0x100, so that after multiplying by ZONE_JAVATYPE
	 * they land inside MASK_CONTENT; 0x30 becomes 0x3000.
	 */
	public static final int CONTENT_INT = 0x0030;
	public static final int CONTENT_LONG = 0x0040;
	public static final int CONTENT_FLOAT = 0x0050;
	public static final int CONTENT_DOUBLE = 0x0060;

	public static final int CONTENT_OBJECT = 0x0080;
	public static final int CONTENT_STRING = 0x0090;

	// Physical types definition

	public static final int PHYSICAL_BOOLEAN = 0x0000;
	/**
	 * Physical codes reuse the content values but live in the low byte, where getPhysicalType
	 * reads them with 0xFF.
	 */
	public static final int PHYSICAL_INT = 0x0030;
	public static final int PHYSICAL_LONG = 0x0040;
	public static final int PHYSICAL_FLOAT = 0x0050;
	public static final int PHYSICAL_DOUBLE = 0x0060;
	public static final int PHYSICAL_OBJECT = 0x0080;
	public static final int PHYSICAL_STRING = 0x0090;

	// Methods for managing flags

	public static int addPhysicalType(final int type) {
		// Arrays first, then primitives and dictionaries, then others.
		if (isArray(type)) {
			// Every array, whatever its content, is stored as an object: TYPE_DOUBLE_ARRAY is
			// 0x6100 | 0x80 = 0x6180.
			return type | 0x80;
		} else if (isPrimitive(type) || isDictionary(type)) {
			// Dictionary types take physical int whatever their content, and this test precedes
			// the primitive switch. TYPE_DIC is 0x18000 | 0x30 = 0x18030, so getLength gives 4.
			if (isDictionary(type)) {
				return type | 0x30;
			}
			// Primitive non-dictionary scalars mirror their content: TYPE_INT is 0x3200 | 0x30 =
			// 0x3230.
			switch (getContentType(type)) {
			case CONTENT_INT:
				return type | PHYSICAL_INT;
			case CONTENT_DOUBLE:
				return type | PHYSICAL_DOUBLE;
			case CONTENT_LONG:
				return type | PHYSICAL_LONG;
			case CONTENT_BOOLEAN:
				return type | PHYSICAL_BOOLEAN;
			case CONTENT_FLOAT:
				return type | PHYSICAL_FLOAT;
			default:
				// Reached when the primitive flag sits on object or string content, so such
				// combinations must not be built.
				throw new IllegalArgumentException("Unrecognized type: " + type);
			}
		} else {
			// Non-primitive scalars become objects; for example, int content without the primitive
			// flag gives 0x3000 | 0x80 = 0x3080.
			switch (getContentType(type)) {
			case CONTENT_OBJECT :
				return type | PHYSICAL_OBJECT;
			case CONTENT_STRING :
				return type | PHYSICAL_STRING;
			case CONTENT_BOOLEAN :
			case CONTENT_INT :
			case CONTENT_DOUBLE :
			case CONTENT_LONG :
			case CONTENT_FLOAT : {
				return type | PHYSICAL_OBJECT;
			}
			default:
				return type | PHYSICAL_OBJECT;
			}
		}
	}

	/**
	 * Create a type flag and returns its corresponding 4 bytes-based
	 * code value. The resulting type will allow passing tests for
	 * physical type, javatype and dictionary.
	 */
	public static int createType(final int contentType, final boolean isDictionary, final boolean isNullable, final boolean isArray, final boolean isPrimitive) {
		// Starting at zero leaves the low byte empty, so the OR in addPhysicalType yields exactly
		// one physical code.
		int type = 0;
		if (isDictionary) {
			type |= MASK_DICTIONARY;
		}
		if (isNullable) {
			type |= MASK_NULLABLE;
		}
		if (isArray) {
			type |= MASK_ARRAY;
		}
		if (isPrimitive) {
			type |= MASK_PRIMITIVE;
		}
		// contentType must be a CONTENT_ code: 0x90 * 0x100 = 0x9000 stays inside MASK_CONTENT and
		// clear of the flag bits.
		type |= contentType * ZONE_JAVATYPE;
		return addPhysicalType(type);
	}

	// Java standard types.
	public final static int TYPE_OBJECT = createType(CONTENT_OBJECT, false, true, false, false);
	public final static int TYPE_STRING = createType(CONTENT_STRING, false, false, false, false);
	public final static int TYPE_STRING_NULLABLE = createType(CONTENT_STRING, false, true, false, false);

	// ****** SIMPLE TYPES ******** //
	public final static int TYPE_BOOLEAN = createType(CONTENT_BOOLEAN, false, false, false, true);
	public final static int TYPE_INT = createType(CONTENT_INT, false, false, false, true);
	public final static int TYPE_LONG = createType(CONTENT_LONG, false, false, false, true);
	public final static int TYPE_FLOAT = createType(CONTENT_FLOAT, false, false, false, true);
	public final static int TYPE_DOUBLE = createType(CONTENT_DOUBLE, false, false, false, true);

	// ****** NULLABLE TYPES ******** //
	public final static int TYPE_INT_NULLABLE = createType(CONTENT_INT, false, true, false, true);
	public final static int TYPE_LONG_NULLABLE = createType(CONTENT_LONG, false, true, false, true);
	public final static int TYPE_FLOAT_NULLABLE = createType(CONTENT_FLOAT, false, true, false, true);
	public final static int TYPE_DOUBLE_NULLABLE = createType(CONTENT_DOUBLE, false, true, false, true);

	// ****** DICTIONARY TYPES ******** //
	public final static int TYPE_DIC = createType(CONTENT_OBJECT, true, false, false, false);
	public final static int TYPE_DIC_NULLABLE = createType(CONTENT_OBJECT, true, true, false, false);

	/**
	 * Not marked primitive, so undictionarize turns 0x13030 into a boxed int stored as an object
	 * (0x3080) rather than TYPE_INT.
	 */
	public final static int TYPE_INT_DIC = createType(CONTENT_INT, true, false, false, false);
	public final static int TYPE_LONG_DIC = createType(CONTENT_LONG, true, false, false, false);

	public final static int TYPE_STRING_DIC = createType(CONTENT_STRING, true, false, false, false);

	// ***** VECTOR TYPES **** //
	public final static int TYPE_TUPLE = createType(CONTENT_OBJECT, false, false, true, false);

	public final static int TYPE_DOUBLE_ARRAY = createType(CONTENT_DOUBLE, false, false, true, false);
	public final static int TYPE_FLOAT_ARRAY = createType(CONTENT_FLOAT, false, false, true, false);
	public final static int TYPE_LONG_ARRAY = createType(CONTENT_LONG, false, false, true, false);
	public final static int TYPE_INT_ARRAY = createType(CONTENT_INT, false, false, true, false);
	public final static int TYPE_STRING_ARRAY = createType(CONTENT_STRING, false, false, true, false);
	public final static int TYPE_OBJECT_ARRAY = createType(CONTENT_OBJECT, false, false, true, false);
	public final static int TYPE_BOOLEAN_ARRAY = createType(CONTENT_BOOLEAN, false, false, true, false);

	public static final int getContentType(final int type) {
		// (0x6180 & 0xF000) / 0x100 = 0x60, which is CONTENT_DOUBLE. A code with no content bits
		// reads as 0, which is CONTENT_BOOLEAN.
		return (type & MASK_CONTENT) / ZONE_JAVATYPE;
	}

	public static final int getPhysicalType(final int type) {
		// Drops every flag at 0x100 and above, keeping only the physical code.
		return type & 0x00FF;
	}

	public static final boolean isPrimitive(final int type) {
		return (type & MASK_PRIMITIVE) != 0;
	}

	public static final boolean isNullable(final int type) {
		return (type & MASK_NULLABLE) != 0;
	}

	public static final boolean isArray(final int type) {
		return (type & MASK_ARRAY) != 0;
	}
	
	public static boolean isOffHeapVector(int type) {
		// Only non-dictionary arrays of double, float, long or int qualify; boolean, string and
		// object arrays do not.
		return isArray(type) && !isDictionary(type) && (getContentType(type) == CONTENT_DOUBLE || getContentType(type) == CONTENT_FLOAT || getContentType(type) == CONTENT_LONG || getContentType(type) == CONTENT_INT);
	}

	public static final boolean isDictionary(final int type) {
		return (type & MASK_DICTIONARY) != 0;
	}

	public static final int undictionarize(final int type) {
		final int contentType = getContentType(type);
		boolean isPrimitive = isPrimitive(type);
		// If contentType is not numeric, then it cannot be
		// primitive.
		switch (contentType) {
		case CONTENT_OBJECT:
			isPrimitive = false;
			break;
		case CONTENT_STRING:
			isPrimitive = false;
			break;
		default:
			break;
		}
		return createType(contentType, false, isNullable(type), isArray(type), isPrimitive);
	}

	public static final int dictionarize(final int type) {
		// Keeps the primitive flag, so TYPE_INT (0x3230) becomes 0x13230, and undictionarize of
		// that gives back 0x3230.
		return createType(getContentType(type), true, isNullable(type), isArray(type), isPrimitive(type));
	}

	public static final int setNullable(final int type) {
		// Sets only the nullable bit and leaves the physical byte alone: 0x3230 | 0x20000 =
		// 0x23230, equal to TYPE_INT_NULLABLE.
		return type | MASK_NULLABLE;
	}

	public static final boolean storedAsPrimitive(final int type) {
		// True for every physical code except object and string, which includes all dictionary
		// types, since they are physical int.
		return getPhysicalType(type) != PHYSICAL_OBJECT && getPhysicalType(type) != PHYSICAL_STRING;
	}

	public static final int getLength(final int type) {
		// Width in bytes from the physical byte alone. Object and string physical types, and
		// therefore all arrays, give -1.
		switch (getPhysicalType(type)) {
		case PHYSICAL_BOOLEAN:
			return 1;
		case PHYSICAL_DOUBLE:
		case PHYSICAL_LONG:
			return 8;
		case PHYSICAL_FLOAT:
		case PHYSICAL_INT:
			return 4;
		default:
			return -1;
		}
	}

	public static final String getTypeString(final int type) {
		final Class<?> typeClass = getTypeClass(type);
		// getSimpleName yields names such as int, Integer or double[].
		return typeClass.getSimpleName();
	}

	public static final String getContentTypeString(final int type) {
		final String typeStr = getTypeString(type);
		// Strips the trailing [] of an array name, so double[] becomes double.
		if (isArray(type))
			return typeStr.substring(0, typeStr.length() - 2);
		else
			return typeStr;
	}

	/**
	 * Arrays of numeric or boolean content map to primitive array classes whatever the primitive
	 * flag says, while scalars use the flag to choose primitive or boxed. A content code outside
	 * the CONTENT_ set throws IllegalArgumentException.
	 */
	public static final Class<?> getTypeClass(final int type) {
		final int contentType = getContentType(type);
		if (isArray(type)) {
			switch (contentType) {
			case CONTENT_OBJECT:
				return Object[].class;
			case CONTENT_STRING:
				return String[].class;
			case CONTENT_INT:
				return int[].class;
			case CONTENT_LONG:
				return long[].class;
			case CONTENT_DOUBLE:
				return double[].class;
			case CONTENT_FLOAT:
				return float[].class;
			case CONTENT_BOOLEAN:
				return boolean[].class;
			default:
				throw new IllegalArgumentException("Unknown content type: " + contentType + ".");
			}
		} else {
			switch (contentType) {
			case CONTENT_OBJECT:
				return Object.class;
			case CONTENT_STRING:
				return String.class;
			case CONTENT_INT:
				return isPrimitive(type) ? int.class : Integer.class;
			case CONTENT_LONG:
				return isPrimitive(type) ? long.class : Long.class;
			case CONTENT_DOUBLE:
				return isPrimitive(type) ? double.class : Double.class;
			case CONTENT_FLOAT:
				return isPrimitive(type) ? float.class : Float.class;
			case CONTENT_BOOLEAN:
				return isPrimitive(type) ? boolean.class : Boolean.class;
			default:
				throw new IllegalArgumentException("Unknown content type: " + contentType + ".");
			}
		}
	}

	public static final String toString(final int type) {
		final String content = getContentTypeString(type);
		final String nullable;
		if (isNullable(type))
			nullable = "Nullable ";
		else
			nullable = "";
		// TYPE_DIC_NULLABLE renders as Nullable Dictionary<Object>, and TYPE_INT_DIC as
		// Dictionary<Integer>, because it lacks the primitive flag.
		if (isDictionary(type)) {
			return nullable + "Dictionary<" + content + ">";
		} else {
			return nullable + content;
		}
	}

	public static final String toString(final int[] types) {
		final StringBuilder builder = new StringBuilder();
		// A null array and an empty array both yield an empty string.
		if (types != null) {

			for (int i = 0; i < types.length; i++) {
				// The newline goes before each entry after the first, so none trails: {TYPE_INT,
				// TYPE_STRING} gives "0: int", newline, "1: String".
				if (i > 0)
					builder.append('\n');
				builder.append(i).append(": ").append(toString(types[i]));
			}
		}
		return builder.toString();
	}

}
