/*
 * Maps primitive and object arrays to integer positions by turning each array key into an IVector
 * and storing that vector in the parent ChristmasDictionary. The base class holds the whole map,
 * lookup and read logic; each nested subclass only chooses default allocation settings and
 * supplies arrayToVector for its array type. A raw array passed to map is converted to a vector
 * first, while getPosition accepts only vectors, so callers must wrap arrays themselves before a
 * lookup. Each mapped vector gets a reference acquired before insertion, and that reference is
 * released again only when the key turns out to be present already.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;
import com.selsaren.vector.impl.Vectors;

/**
 * Modified {@link ChristmasDictionary} classes with pre-specified functions so that the dictionary case does not have to be repeated when it is needed.
 * 
 *
 */
public abstract class AChristmasDictionaryArray extends ChristmasDictionary<Object> {

	/**
	 * Settings handed to the vector allocator in the primitive subclasses' arrayToVector; the
	 * Object[] subclass's shorter constructors pass null here because its conversion never
	 * allocates.
	 */
	protected final IAllocationSettings allocationSettings;

	/**
	 * Constructor
	 * @param allocationSettings the vector allocation settings
	 */
	public AChristmasDictionaryArray(IAllocationSettings allocationSettings) {
		// Sixteen is the default initial capacity, repeated by every subclass's no-argument
		// constructor.
		this(16, allocationSettings);
	}

	/**
	 * Constructor
	 * @param initialCapacity the initial capacity
	 * @param allocationSettings the vector allocation settings
	 */
	public AChristmasDictionaryArray(int initialCapacity, IAllocationSettings allocationSettings) {
		super(initialCapacity);
		this.allocationSettings = allocationSettings;
	}

	/**
	 * Constructor
	 * @param initialCapacity the initial capacity
	 * @param isTransient true if the dictionary is transient, false otherwise
	 * @param allocationSettings the vector allocation settings
	 */
	public AChristmasDictionaryArray(int initialCapacity, boolean isTransient, IAllocationSettings allocationSettings) {
		super(initialCapacity, isTransient);
		this.allocationSettings = allocationSettings;
	}

	/**
	 * Builds an {@link IVector} from an array. Different implementation should be built for each array type
	 * @param obj the array
	 * @return an {@link IVector}
	 */
	@SuppressWarnings("unchecked")
	protected abstract IVector arrayToVector(Object obj);

	/** {@inheritDoc} */
	@Override
	public long map(Object key, IConcurrentDictionary.IDictionaryAction<Object> mappingAction, IConcurrentDictionary.IDictionaryAction<Object> existingKeyAction) {

		// Final so the anonymous action below can capture it and release the same vector that was
		// inserted or matched.
		final IVector vector;
		// Special case when the key is not an IVector
		if(!(key instanceof IVector)) {
			// Any non-vector key goes to the subclass conversion, so its runtime type must match
			// that subclass's array type or the cast inside arrayToVector throws
			// ClassCastException; a null key reaches that cast too.
			vector =  arrayToVector(key);
		} else {
			// A caller-supplied vector is used as it is, without copying, so it must also
			// implement IReleasableVector for the cast below to succeed.
			vector = (IVector) key;
		}

		// We wrap the existing action to release the acquired reference when the key is already present
		((IReleasableVector) vector).acquireReference();
		// The acquired reference is dropped only on this path, so when the key is new the
		// reference stays with the vector the dictionary keeps; without the release, each repeated
		// lookup of an existing key would leave one extra reference on the caller's vector.
		IConcurrentDictionary.IDictionaryAction<Object> finalExistingKeyAction = new IConcurrentDictionary.IDictionaryAction<Object>() {
			@Override
			public void execute(Object key, int hash, int position) {
				((IReleasableVector) vector).releaseReference();
				// A null action from the caller is allowed; the release above still happens.
				if (existingKeyAction != null) {
					existingKeyAction.execute(key, hash, position);
				}
			}
		};

		// Hashing the converted vector rather than the raw key means an int[] and an equal-content
		// IVector hash alike, which getPosition relies on since it only ever receives vectors.
		int h = regularizeHash(hash(vector));
		return dictionary.mapObject(vector, h, mappingAction, finalExistingKeyAction);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public int map(Object object) {
		// Narrowing keeps the low 32 bits of the long result; with no existing-key action
		// supplied, only the reference release runs on a hit.
		return (int) map(object, null, null);
	}

	@Override
	public Object read(int position) {
		// Returns whatever object was stored at insertion time, which is the vector form, not the
		// original array.
		return dictionary.readObject(position);
	}

	@Override
	public int getPosition(Object key) {
		// A null key is reported as absent rather than hashed.
		if (key == null) {
			return -1;
		}
		// Unlike map, no conversion happens here, because the lookup must not allocate a vector
		// that it would then have to release.
		if (!(key instanceof IVector)) {
			throw new IllegalArgumentException("Expected a vector, received: " + key.getClass().getSimpleName()
					+ ". If you want to get the position of an array in the dictionary, "
					+ "you should wrap it in an IVector before calling this method.");
		}
		// Uses the same hash-then-regularize sequence as map, so a key mapped from an array can be
		// found by passing an IVector with the same content.
		int h = regularizeHash(hash(key));
		return dictionary.getObjectPosition(key, h);
	}

	@JmxAttribute(desc = "The vector block size.")
	public String getBlockSize() {
		// Reads the block size from allocationSettings on each call.
		return Integer.toString(allocationSettings.getVectorBlockSize());
	}

	// --------------------------------------------------------------------------
	//  Int
	// --------------------------------------------------------------------------

	/**
	 * {@link ChristmasDictionary} implementation for int[] objects
	 * 
	 *
	 */
	public static class ChristmasDictionaryIntegerArray extends AChristmasDictionaryArray {

		public ChristmasDictionaryIntegerArray() {
			// Delegates through the capacity constructor, which adds non-transient mode and
			// default allocation settings built with 48.
			this(16);
		}

		public ChristmasDictionaryIntegerArray(int initialCapacity) {
			// isTransient defaults to false for this constructor path.
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(48));
		}

		public ChristmasDictionaryIntegerArray(IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryIntegerArray(boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(48));
		}

		public ChristmasDictionaryIntegerArray(int initialCapacity, IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryIntegerArray(int initialCapacity, boolean isTransient, IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		@Override
		protected IVector arrayToVector(Object key) {
			int[] intArray = (int[]) key;
			// The new vector has exactly the array's length; for int[]{3, 7, 9} a three-element
			// vector is allocated and then filled with 3, 7 and 9.
			IVector res = allocator.getVectorAllocator(allocationSettings).allocateNewVector(intArray.length);
			// Copying means later changes to the caller's array do not affect the stored key.
			res.copyFrom(intArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for int[]";
		}
	}

	// --------------------------------------------------------------------------
	//  Long
	// --------------------------------------------------------------------------

	/**
	 * {@link ChristmasDictionary} implementation for long[] objects
	 * 
	 */
	public static class ChristmasDictionaryLongArray extends AChristmasDictionaryArray {

		public ChristmasDictionaryLongArray() {
			// Same constructor chain as the int[] variant, with default settings built from 64
			// instead of 48.
			this(16);
		}

		public ChristmasDictionaryLongArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(64));
		}

		public ChristmasDictionaryLongArray(IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryLongArray(boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(64));
		}

		public ChristmasDictionaryLongArray(int initialCapacity, IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryLongArray(int initialCapacity, boolean isTransient, IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		@Override
		protected IVector arrayToVector(Object key) {
			long[] longArray = (long[]) key;
			// Allocation and copy mirror the int[] case, sized to the long array's length.
			IVector res = allocator.getVectorAllocator(allocationSettings).allocateNewVector(longArray.length);
			res.copyFrom(longArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for long[]";
		}
	}

	// --------------------------------------------------------------------------
	//  Double
	// --------------------------------------------------------------------------

	/**
	 * {@link ChristmasDictionary} implementation for double[] objects
	 * 
	 */
	public static class ChristmasDictionaryDoubleArray extends AChristmasDictionaryArray {

		public ChristmasDictionaryDoubleArray() {
			// Defaults chain through settings built from 96.
			this(16);
		}

		public ChristmasDictionaryDoubleArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(96));
		}

		public ChristmasDictionaryDoubleArray(IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryDoubleArray(boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(96));
		}

		public ChristmasDictionaryDoubleArray(int initialCapacity, IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryDoubleArray(int initialCapacity, boolean isTransient, IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		@Override
		protected IVector arrayToVector(Object key) {
			double[] doubleArray = (double[]) key;
			// Allocation and copy mirror the int[] case, sized to the double array's length.
			IVector res = allocator.getVectorAllocator(allocationSettings).allocateNewVector(doubleArray.length);
			res.copyFrom(doubleArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for double[]";
		}
	}

	// --------------------------------------------------------------------------
	//  Float
	// --------------------------------------------------------------------------

	/**
	 * {@link ChristmasDictionary} implementation for float[] objects
	 * 
	 */
	public static class ChristmasDictionaryFloatArray extends AChristmasDictionaryArray {

		public ChristmasDictionaryFloatArray() {
			// Defaults chain through settings built from 80.
			this(16);
		}

		public ChristmasDictionaryFloatArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(80));
		}

		public ChristmasDictionaryFloatArray(IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryFloatArray(boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(80));
		}

		public ChristmasDictionaryFloatArray(int initialCapacity, IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryFloatArray(int initialCapacity, boolean isTransient, IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		@Override
		protected IVector arrayToVector(Object key) {
			float[] floatArray = (float[]) key;
			// Allocation and copy mirror the int[] case, sized to the float array's length.
			IVector res = allocator.getVectorAllocator(allocationSettings).allocateNewVector(floatArray.length);
			res.copyFrom(floatArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for float[]";
		}
	}

	// --------------------------------------------------------------------------
	//  Object
	// --------------------------------------------------------------------------

	/**
	 * {@link ChristmasDictionary} implementation for Object[] objects
	 * 
	 */
	public static class ChristmasDictionaryObjectArray extends AChristmasDictionaryArray {

		public ChristmasDictionaryObjectArray() {
			this(16);
		}

		public ChristmasDictionaryObjectArray(int initialCapacity) {
			// No allocation settings are needed because arrayToVector below wraps the array
			// instead of allocating a vector.
			this(initialCapacity, false, null);
		}

		public ChristmasDictionaryObjectArray(IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryObjectArray(boolean isTransient) {
			this(16, isTransient, null);
		}

		public ChristmasDictionaryObjectArray(int initialCapacity, IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryObjectArray(int initialCapacity, boolean isTransient, IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		@Override
		protected IVector arrayToVector(Object key) {
			Object[] objArray = (Object[]) key;
			// The Object[] array is passed to ArrayObjectVector rather than copied element by
			// element like the primitive variants.
			return new ArrayObjectVector(objArray);
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for Object[]";
		}
	}
}
