/*
 * Applies element-wise arithmetic, copying and equality between two vectors using only their
 * generic typed accessors. The arithmetic and copy operations convert both vectors to
 * random-access views and check that the destination holds at least source.size() elements. They
 * then switch on the destination's content type to pick the int, long, float or double accessors,
 * so only the first source.size() destination elements change. Content types with no branch raise
 * QuartetRuntimeException, while the applyAs methods accept one exact component type each and
 * throw UnsupportedOperationException for any other. Callers share the single instance returned by
 * getInstance.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * 
 * Generic vector binding implementation, used when no class specific binding is available. 
 * Vector values will be read and written using the regular API, without any optimization.
 * 
 *
 */
public class GenericVectorBinding extends AVectorBinding {
	
	/** Binding instance */
	protected static final GenericVectorBinding INSTANCE = new GenericVectorBinding();
	
	/** Protected constructor */
	protected GenericVectorBinding() {
		// Nothing to do
	}
	
	/**
	 * @return the {@link GenericVectorBinding} instance
	 */
	public static GenericVectorBinding getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds each source element to the destination element at the same index. The branch is chosen
	 * by the destination's component type, so source values are read through that type's accessor:
	 * with an int destination, the source is read with readInt.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		// The length comes from the source, so an empty source makes every loop a no-op. A
		// destination shorter than the source fails the check below before anything is written.
		int srcLen = source.size();
		checkIndex(destination, 0, srcLen);
		// Only four content codes have an arithmetic branch; the two extra codes that copyFrom
		// accepts fall to the default throw here.
		switch (Types.getContentType(destination.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.addInt(i,s.readInt(i));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.addLong(i,s.readLong(i));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.addFloat(i,s.readFloat(i));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.addDouble(i,s.readDouble(i));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
	}
	
	/**
	 * Adds only the positive part of each source element, since Math.max clamps negatives to zero:
	 * source [-3, 5] added onto destination [1, 1] gives [1, 6]. In the float and double branches,
	 * Math.max returns NaN for a NaN input, so a NaN source element makes its destination element
	 * NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		int srcLen = source.size();
		checkIndex(destination, 0, srcLen);
		switch (Types.getContentType(d.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.addInt(i,Math.max(0, s.readInt(i)));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.addLong(i,Math.max(0, s.readLong(i)));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.addFloat(i,Math.max(0, s.readFloat(i)));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.addDouble(i,Math.max(0, s.readDouble(i)));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
		
	}
	
	/**
	 * Adds only the negative part of each source element through Math.min: source [-3, 5] added
	 * onto destination [1, 1] gives [-2, 1].
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		int srcLen = source.size();
		
		checkIndex(destination, 0, srcLen);
		switch (Types.getContentType(d.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.addInt(i,Math.min(0, s.readInt(i)));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.addLong(i,Math.min(0, s.readLong(i)));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.addFloat(i,Math.min(0, s.readFloat(i)));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.addDouble(i,Math.min(0, s.readDouble(i)));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
		
	}
	
	/**
	 * Subtracts by adding the negated source value: source [-3, 5] taken from destination [1, 1]
	 * gives [4, -4]. In the int and long branches, negating MIN_VALUE wraps back to MIN_VALUE
	 * under two's-complement arithmetic.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		int srcLen = source.size();
		checkIndex(destination, 0, srcLen);
		switch (Types.getContentType(d.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.addInt(i,-s.readInt(i));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.addLong(i,-s.readLong(i));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.addFloat(i,-s.readFloat(i));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.addDouble(i,-s.readDouble(i));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
	}
	
	/**
	 * Subtracts only the positive part of each source element: source [-3, 5] taken from
	 * destination [10, 10] gives [10, 5].
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		int srcLen = source.size();
		checkIndex(destination, 0, srcLen);
		switch (Types.getContentType(d.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.addInt(i,-Math.max(0,s.readInt(i)));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.addLong(i,-Math.max(0,s.readLong(i)));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.addFloat(i,-Math.max(0,s.readFloat(i)));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.addDouble(i,-Math.max(0,s.readDouble(i)));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
		
	}
	
	/**
	 * -Math.min(0, x) is the magnitude of a negative element, so destination values grow: source
	 * [-3, 5] applied to destination [10, 10] gives [13, 10].
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		int srcLen = source.size();
		
		checkIndex(destination, 0, srcLen);
		switch (Types.getContentType(d.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.addInt(i,-Math.min(0,s.readInt(i)));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.addLong(i,-Math.min(0,s.readLong(i)));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.addFloat(i,-Math.min(0,s.readFloat(i)));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.addDouble(i,-Math.min(0,s.readDouble(i)));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
		
	}


	/**
	 * Overwrites instead of adding. Destination slots at or past source.size() keep their old
	 * values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IVector s = source.toRandomAccessVector();
		IVector d = destination.toRandomAccessVector();
		
		int srcLen = source.size();
		
		checkIndex(destination, 0, srcLen);
		switch (Types.getContentType(d.getComponentType())) {
		case 48:
			for (int i=0;i<srcLen;i++) {
				d.writeInt(i,s.readInt(i));
			}
			break;
		case 64:
			for (int i=0;i<srcLen;i++) {
				d.writeLong(i,s.readLong(i));
			}
			break;
		case 80:
			for (int i=0;i<srcLen;i++) {
				d.writeFloat(i,s.readFloat(i));
			}
			break;
		case 96:
			for (int i=0;i<srcLen;i++) {
				d.writeDouble(i,s.readDouble(i));
			}
			break;
		// These two content codes are the only ones routed through the untyped read and write
		// accessors.
		case 128:
		case 144:
			for (int i=0;i<srcLen;i++) {
				d.write(i,s.read(i));
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(destination.getComponentType()));
		}
		
	}

	/**
	 * Unlike the other operations, this requires equal sizes and identical component types and
	 * returns false on a mismatch rather than throwing. An empty pair of the same type is equal.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		IVector v1 = source.toRandomAccessVector();
		IVector v2 = destination.toRandomAccessVector();
		int lgth = v1.size();
		if ((lgth != v2.size()) || v1.getComponentType() != v2.getComponentType())
			return false;
		
		switch (Types.getContentType(v1.getComponentType())) {
		case 48:
			for (int i=0;i<lgth;i++) {
				if (v1.readInt(i) != v2.readInt(i))
					return false;
			}
			break;
		case 64:
			for (int i=0;i<lgth;i++) {
				if (v1.readLong(i) != v2.readLong(i))
					return false;
			}
			break;
		case 80:
			for (int i=0;i<lgth;i++) {
				// Comparing bit patterns treats NaN as equal to NaN, because floatToIntBits gives
				// every NaN one canonical value. It also treats 0.0f and -0.0f as different, which
				// == would not.
				if (Float.floatToIntBits(v1.readFloat(i)) != Float.floatToIntBits(v2.readFloat(i)))
					return false;
			}
			break;
		case 96:
			for (int i=0;i<lgth;i++) {
				if (Double.doubleToLongBits(v1.readDouble(i)) != Double.doubleToLongBits(v2.readDouble(i)))
					return false;
			}
			break;
		case 128:
		case 144:
			for (int i=0;i<lgth;i++) {
				// A null element in v1 matches only a null in v2; otherwise v1's element decides
				// through its equals.
				Object read = v1.read(i);
				if (read == null) {
					if (v2.read(i) !=null)
						return false;
				} else if (!read.equals(v2.read(i)))
					return false;
			}
			break;
		default:
			throw new QuartetRuntimeException(
					"Unsupported type: "+Types.getTypeString(v1.getComponentType()));
		}
		return true;
	}
	
	/**
	 * Helper method that checks the provided index and length, and throw a {@link IndexOutOfBoundsException} if they are incorrect.
	 * 
	 * @param vector the vector
	 * @param i the index
	 * @param nb the length
	 * 
	 * @throws IndexOutOfBoundsException if the input parameters are invalid
	 */
	public final int checkIndex(IVector vector, int i, int nb) throws IndexOutOfBoundsException {
		// The i < 0 test runs first, so size - i is evaluated only for a non-negative i. The check
		// is written as nb > size - i instead of i + nb > size so that a large i + nb cannot
		// overflow int and slip through. With size 5 and i 0, nb 6 throws and nb 5 passes.
		if(i<0 || nb>vector.size()-i)
			throw new IndexOutOfBoundsException("Cannot access between index "+i+" and "+(i+nb)+" in a vector of size "+vector.size());
		return i;
	}

	/**
	 * Each destination element is replaced by operator(sourceValue, destinationValue), so operand
	 * order matters: with subtraction, source [5] and destination [2] give [3]. The source is read
	 * with readInt whatever its own component type.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		if(destination.getComponentType() != Types.TYPE_INT) {
			throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
		} else {
			IVector _source = source.toRandomAccessVector();
			IVector _destination = destination.toRandomAccessVector();
			final int length = source.size();
			this.checkIndex(destination, 0, length);

			for (int index = 0; index < length; index++) {
				_destination.writeInt(index,
						operator.applyAsInt(_source.readInt(index), _destination.readInt(index)));
			}
		}
	}

	/**
	 * Same contract as applyAsInt, restricted to destinations of exactly TYPE_LONG.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		if (destination.getComponentType() != Types.TYPE_LONG) {
			throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
		} else {
			IVector _source = source.toRandomAccessVector();
			IVector _destination = destination.toRandomAccessVector();
			final int length = source.size();
			this.checkIndex(destination, 0, length);

			for (int index = 0; index < length; index++) {
				_destination.writeLong(index,
						operator.applyAsLong(_source.readLong(index), _destination.readLong(index)));
			}
		}
	}

	/**
	 * Same contract as applyAsInt, restricted to destinations of exactly TYPE_DOUBLE.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		if(destination.getComponentType() != Types.TYPE_DOUBLE) {
			throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
		} else {
			IVector _source = source.toRandomAccessVector();
			IVector _destination = destination.toRandomAccessVector();
			final int length = source.size();
			this.checkIndex(destination, 0, length);

			for (int index = 0; index < length; index++) {
				_destination.writeDouble(index,
						operator.applyAsDouble(_source.readDouble(index), _destination.readDouble(index)));
			}
		}
	}

	/**
	 * Same contract as applyAsInt, restricted to destinations of exactly TYPE_FLOAT.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		if(destination.getComponentType() != Types.TYPE_FLOAT) {
			throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
		} else {
			IVector _source = source.toRandomAccessVector();
			IVector _destination = destination.toRandomAccessVector();
			final int length = source.size();
			this.checkIndex(destination, 0, length);

			for (int index = 0; index < length; index++) {
				_destination.writeFloat(index,
						operator.applyAsFloat(_source.readFloat(index), _destination.readFloat(index)));
			}
		}
	}
	
}
