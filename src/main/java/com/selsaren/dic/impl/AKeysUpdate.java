/*
 * Records a run of dictionary keys so that it can be written to an object stream and later
 * replayed into a writable dictionary at the same positions. write() emits the key count and then
 * calls writeContent(), which each subclass uses to emit its type tag and raw values. The static
 * read() consumes that same layout and builds the matching subclass. Each subclass's
 * createFromDictionary copies positions [from, to) out of a dictionary. addKeysTo maps the keys
 * back in order and fails with LogWriteException as soon as a key lands at an unexpected position.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IFixedLengthArrayDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.log.impl.LogWriteException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public abstract class AKeysUpdate implements IKeysUpdate {

	/**
	 * Tag bytes written by each writeContent and switched on in read(); writer and reader must
	 * agree on every value, or old streams decode as the wrong type.
	 */
	protected static final byte TYPE_OBJECT = 0;
	protected static final byte TYPE_LONG = 1;
	protected static final byte TYPE_INT = 2;
	protected static final byte TYPE_INTARRAY = 3;
	protected static final byte TYPE_DOUBLE = 4;
	protected static final byte TYPE_FLOAT = 5;

	/**
	 * Expects the layout from write(): the count comes first, then the tag, then count values,
	 * with an extra point length before the values for int-array keys. For example, count 2, tag
	 * TYPE_LONG and two longs give a LongKeysUpdate of length 2. Any other tag is rejected.
	 */
	public static IKeysUpdate read(final ObjectInputStream ois) throws LogWriteException, IOException {
		final int updateCount = ois.readInt();

		final byte type = ois.readByte();
		switch (type) {
			case TYPE_OBJECT: {
				final Object[] newKeys = new Object[updateCount];
				for (int i = 0; i < updateCount; i++)
					try {
						newKeys[i] = ois.readObject();
					} catch (ClassNotFoundException e) {
						// Wrapped so that callers see only LogWriteException or IOException, as
						// the signature declares.
						throw new LogWriteException("Could not read object.", e);
					}
				return new ObjectKeysUpdate(newKeys);
			}
			case TYPE_LONG: {
				final long[] newKeys = new long[updateCount];
				for (int i = 0; i < updateCount; i++)
					newKeys[i] = ois.readLong();
				return new LongKeysUpdate(newKeys);
			}
			case TYPE_INT: {
				final int[] newKeys = new int[updateCount];
				for (int i = 0; i < updateCount; i++)
					newKeys[i] = ois.readInt();
				return new IntKeysUpdate(newKeys);
			}
			case TYPE_INTARRAY: {
				// One length is shared by every key, so each key is read as exactly that many ints
				// with no per-key length prefix.
				final int pointLength = ois.readInt();
				final int[][] newKeys = new int[updateCount][];
				for (int i = 0; i < updateCount; i++) {
					// For a count of 0 the array stays empty, and the
					// FixedLengthIntArrayKeysUpdate constructor then reads keys[0].
					final int[] newKey = new int[pointLength];
					for (int j = 0; j < pointLength; j++) {
						newKey[j] = ois.readInt();
					}
					newKeys[i] = newKey;
				}
				return new FixedLengthIntArrayKeysUpdate(newKeys);
			}
			case TYPE_DOUBLE: {
				final double [] newKeys = new double[updateCount];
				for (int i = 0; i < updateCount; i++)
					newKeys[i] = ois.readDouble();
				return new DoubleKeysUpdate(newKeys);
			}
			case TYPE_FLOAT: {
				final float [] newKeys = new float[updateCount];
				for (int i = 0; i < updateCount; i++)
					newKeys[i] = ois.readFloat();
				return new FloatKeysUpdate(newKeys);
			}
			default:
				throw new LogWriteException("Unknown key update type: " + type);
		}
	}

	@Override
	public void write(final ObjectOutputStream os) throws IOException {
		// The count is written before the tag so that read() can size its array before it knows
		// the key type.
		os.writeInt(size());
		writeContent(os);
	}

	protected abstract void writeContent(ObjectOutputStream os) throws IOException;



	/**
	 * Holds keys that are int arrays. writeContent writes pointLength once and then every key's
	 * ints, so all keys must have the first key's length or read() would misalign the stream.
	 */
	public static class FixedLengthIntArrayKeysUpdate extends AKeysUpdate {

		protected final int[][] keys;
		protected final int pointLength;

		public FixedLengthIntArrayKeysUpdate(final int[][] keys) {
			this.keys = keys;
			assert keys.length > 0 : "We should not create this object for empty updates.";
			// Taking the length from keys[0] requires at least one key.
			pointLength = keys[0].length;
		}

		@Override
		public int size() {
			return keys.length;
		}

		@Override
		public void addKeysTo(final IWritableDictionary<?> target, final int from) throws LogWriteException {

			@SuppressWarnings("unchecked")
			final IWritableDictionary<Object> dic = (IWritableDictionary<Object>) target;
			int expectedPosition = from;
			for (final int[] newKey : keys) {
				// The raw cast lets the int[] go through the generic Object map.
				final int actualPosition = dic.map(newKey);
				if (actualPosition != expectedPosition) {
					throw new LogWriteException(
							"Dictionary " + dic + " is not in sync in reload, expecting position " + expectedPosition + " but got position " + actualPosition
									+ " for value " + newKey + ".");
				}
				expectedPosition++;
			}

		}

		@Override
		protected void writeContent(final ObjectOutputStream os) throws IOException {
			// Layout: tag, pointLength, then size() × pointLength ints, key after key.
			os.writeByte(TYPE_INTARRAY);
			os.writeInt(pointLength);
			for (final int[] key : keys) {
				for (final int p : key) {
					os.writeInt(p);
				}

			}
		}

		@Override
		public int hashCode() {
			// The deep hash reads the contents of the inner arrays, matching deepEquals in equals;
			// pointLength is left out because it follows from the keys.
			return Arrays.deepHashCode(keys);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final FixedLengthIntArrayKeysUpdate other = (FixedLengthIntArrayKeysUpdate) obj;
			if (!Arrays.deepEquals(keys, other.keys)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "FixedLengthIntArrayKeysUpdate [keys=" + Arrays.toString(keys) + ", pointLength=" + pointLength + "]";
		}

		/**
		 * Copies positions from (inclusive) to to (exclusive) into to - from keys; to must exceed
		 * from, because the constructor reads the first key. The arrays returned by d.read are
		 * stored as they are.
		 */
		public static IKeysUpdate createFromDictionary(final IDictionary<int[]> d, final int from, final int to) {
			assert d instanceof IFixedLengthArrayDictionary;
			final int[][] keys = new int[to - from][];
			for (int pos = from; pos < to; pos++) {
				keys[pos - from] = d.read(pos);
			}
			return new FixedLengthIntArrayKeysUpdate(keys);
		}

	}

	/**
	 * Holds int keys and replays them through the primitive mapInt; otherwise it follows the same
	 * position check as the other subclasses.
	 */
	public static class IntKeysUpdate extends AKeysUpdate {

		protected final int[] keys;

		public IntKeysUpdate(final int[] keys) {
			this.keys = keys;
		}

		@Override
		public int size() {
			return keys.length;
		}

		@Override
		public void addKeysTo(final IWritableDictionary<?> target, final int from) throws LogWriteException {

			@SuppressWarnings("unchecked")
			final IWritableDictionary<Integer> dic = (IWritableDictionary<Integer>) target;
			int expectedPosition = from;
			for (final int newKey : keys) {
				final int actualPosition = dic.mapInt(newKey);
				if (actualPosition != expectedPosition) {
					throw new LogWriteException(
							"Dictionary " + dic + " is not in sync in reload, expecting position " + expectedPosition + " but got position " + actualPosition + " for value "
							+ newKey + ".");
				}
				expectedPosition++;
			}

		}

		@Override
		protected void writeContent(final ObjectOutputStream os) throws IOException {
			// Layout: tag, then one int per key; the count was already written by write().
			os.writeByte(TYPE_INT);
			for (final int key : keys) {
				os.writeInt(key);
			}
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(keys);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final IntKeysUpdate other = (IntKeysUpdate) obj;
			if (!Arrays.equals(keys, other.keys)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "IntKeysUpdate [keys=" + Arrays.toString(keys) + "]";
		}

		/**
		 * Reads positions [from, to) with readInt, giving an update of to - from keys; when to
		 * equals from it holds zero keys.
		 */
		public static IKeysUpdate createFromDictionary(final IWritableDictionary.IIntegerDictionary d, final int from, final int to) {
			final int[] keys = new int[to - from];
			for (int p = from; p < to; p++) {
				keys[p - from] = d.readInt(p);
			}
			return new IntKeysUpdate(keys);
		}

	}

	/**
	 * Holds long keys and replays them through mapLong, with the same consecutive-position check.
	 */
	public static class LongKeysUpdate extends AKeysUpdate {

		protected final long[] keys;

		public LongKeysUpdate(final long[] keys) {
			this.keys = keys;
		}

		@Override
		public int size() {
			return keys.length;
		}

		@Override
		public void addKeysTo(final IWritableDictionary<?> target, final int from) throws LogWriteException {

			@SuppressWarnings("unchecked")
			final IWritableDictionary<Long> dic = (IWritableDictionary<Long>) target;
			int expectedPosition = from;
			for (final long newKey : keys) {
				// Each returned position is compared with a counter that starts at from and
				// increases by one for each key.
				final int actualPosition = dic.mapLong(newKey);
				if (actualPosition != expectedPosition) {
					throw new LogWriteException(
							"Dictionary " + dic + " is not in sync in reload, expecting position " + expectedPosition + " but got position " + actualPosition + " for value "
									+ newKey + ".");
				}
				expectedPosition++;
			}

		}

		@Override
		protected void writeContent(final ObjectOutputStream os) throws IOException {
			os.writeByte(TYPE_LONG);
			for (final long key : keys) {
				os.writeLong(key);
			}

		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(keys);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final LongKeysUpdate other = (LongKeysUpdate) obj;
			if (!Arrays.equals(keys, other.keys)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "LongKeysUpdate [keys=" + Arrays.toString(keys) + "]";
		}

		public static IKeysUpdate createFromDictionary(final IWritableDictionary.ILongDictionary d, final int from, final int to) {
			final long[] keys = new long[to - from];
			for (int pos = from; pos < to; pos++) {
				keys[pos - from] = d.readLong(pos);
			}
			return new LongKeysUpdate(keys);
		}

	}

	/**
	 * Holds double keys. Arrays.equals and hashCode compare doubles by their bit patterns, so NaN
	 * equals NaN while 0.0 and -0.0 differ.
	 */
	public static class DoubleKeysUpdate extends AKeysUpdate {

		protected final double[] keys;

		public DoubleKeysUpdate(final double[] keys) {
			this.keys = keys;
		}


		@Override
		public void addKeysTo(final IWritableDictionary<?> target, final int from) throws LogWriteException {

			@SuppressWarnings("unchecked")
			final IWritableDictionary<Double> dic = (IWritableDictionary<Double>) target;
			int expectedPosition = from;
			for (final double newKey : keys) {
				// The double is passed to mapDouble, and the returned position must equal
				// expectedPosition.
				final int actualPosition = dic.mapDouble(newKey);
				if (actualPosition != expectedPosition) {
					throw new LogWriteException(
							"Dictionary " + dic + " is not in sync in reload, expecting position " + expectedPosition + " but got position " + actualPosition + " for value "
									+ newKey + ".");
				}
				expectedPosition++;
			}

		}

		@Override
		public int size() {
			return keys.length;
		}

		@Override
		protected void writeContent(final ObjectOutputStream os) throws IOException {
			os.writeByte(TYPE_DOUBLE);
			for (final double key : keys) {
				os.writeDouble(key);
			}

		}

		public static IKeysUpdate createFromDictionary(final IWritableDictionary.IDoubleDictionary d, final int from, final int to) {
			final double[] keys = new double[to - from];
			for (int pos = from; pos < to; pos++) {
				keys[pos - from] = d.readDouble(pos);
			}
			return new DoubleKeysUpdate(keys);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(keys);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final DoubleKeysUpdate other = (DoubleKeysUpdate) obj;
			if (!Arrays.equals(keys, other.keys)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "DoubleKeysUpdate [keys=" + Arrays.toString(keys) + "]";
		}

	}

	/**
	 * Holds float keys. Float array equality also compares bit patterns, as it does for doubles.
	 */
	public static class FloatKeysUpdate extends AKeysUpdate {

		protected final float[] keys;

		public FloatKeysUpdate(final float[] keys) {
			this.keys = keys;
		}

		@Override
		public void addKeysTo(final IWritableDictionary<?> target, final int from) throws LogWriteException {

			@SuppressWarnings("unchecked")
			final IWritableDictionary<Float> dic = (IWritableDictionary<Float>) target;
			int expectedPosition = from;
			for (final float newKey : keys) {
				final int actualPosition = dic.mapFloat(newKey);
				if (actualPosition != expectedPosition) {
					throw new LogWriteException(
							"Dictionary " + dic + " is not in sync in reload, expecting position " + expectedPosition + " but got position " + actualPosition + " for value "
									+ newKey + ".");
				}
				expectedPosition++;
			}

		}

		@Override
		public int size() {
			return keys.length;
		}

		@Override
		protected void writeContent(final ObjectOutputStream os) throws IOException {
			// Layout: tag, then one float per key, mirroring the TYPE_FLOAT branch of read().
			os.writeByte(TYPE_FLOAT);
			for (final float key : keys) {
				os.writeFloat(key);
			}

		}

		public static IKeysUpdate createFromDictionary(final IWritableDictionary.IFloatDictionary d, final int from, final int to) {
			final float[] keys = new float[to - from];
			for (int pos = from; pos < to; pos++) {
				keys[pos - from] = d.readFloat(pos);
			}
			return new FloatKeysUpdate(keys);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(keys);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final FloatKeysUpdate other = (FloatKeysUpdate) obj;
			if (!Arrays.equals(keys, other.keys)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "FloatKeysUpdate [keys=" + Arrays.toString(keys) + "]";
		}

	}

	/**
	 * Holds arbitrary keys. They are written with writeObject, so each must be serializable, and
	 * equality relies on each key's own equals.
	 */
	public static class ObjectKeysUpdate extends AKeysUpdate {

		protected final Object[] keys;

		public ObjectKeysUpdate(final Object[] keys) {
			this.keys = keys;
		}

		@Override
		public int size() {
			return keys.length;
		}

		@Override
		public void addKeysTo(final IWritableDictionary<?> target, final int from) throws LogWriteException {

			@SuppressWarnings("unchecked")
			final IWritableDictionary<Object> dic = (IWritableDictionary<Object>) target;
			int expectedPosition = from;
			for (final Object newKey : keys) {
				final int actualPosition = dic.map(newKey);
				if (actualPosition != expectedPosition) {
					throw new LogWriteException(
							"Dictionary " + dic + " is not in sync in reload, expecting position " + expectedPosition + " but got position " + actualPosition + " for value "
							+ newKey + ".");
				}
				expectedPosition++;
			}

		}

		@Override
		public void writeContent(final ObjectOutputStream os) throws IOException {
			os.writeByte(TYPE_OBJECT);
			for (final Object newKey : keys) {
				os.writeObject(newKey);
			}

		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(keys);
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ObjectKeysUpdate other = (ObjectKeysUpdate) obj;
			if (!Arrays.equals(keys, other.keys)) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "ObjectKeysUpdate [keys=" + Arrays.toString(keys) + "]";
		}

		/**
		 * Reads positions [from, to) through the generic read, so it works for any dictionary type
		 * at the cost of boxing primitives.
		 */
		public static IKeysUpdate createFromDictionary(final IDictionary<? extends Object> d, final int from, final int to) {
			final Object[] keys = new Object[to - from];
			for (int pos = from; pos < to; pos++) {
				keys[pos - from] = d.read(pos);
			}
			return new ObjectKeysUpdate(keys);
		}

	}

}
