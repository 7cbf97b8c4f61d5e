package com.selsaren.bitmap;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.Vector;

/**
 * Interface to Bitmap vector
 * 
 *
 */
public interface IBitmap extends Iterable<Long>, Serializable, IClone<IBitmap> {

	/**
	 * Sets the bit at position to 1
	 *
	 */
    void set(long position) ;

	/**
	 * Returns bit at index.
	 *
	 */
    boolean get(long index);

	/**
	 * Sets all bits to 0
	 *
	 */
    void clear() ;
    
    /** 
     * Returns the number of bits set to true in this bitmap
     * 
     *
     */
    int cardinality() ;
    
    /**
     * Sets this bitmap to the (bitwise) intersection of the vectors specified in parameter 
     *
     */
    void and(IBitmap a, IBitmap b) ;
    
    /**
     * Sets this bitmap to the (bitwise) union of the vectors specified in parameter
     *
     */
    void or(IBitmap a, IBitmap b) ;
    
    /**
     * Sets this bitmap to the (bitwise) symmetric difference of the vectors specified in parameter
     * 
     *
     */
    void xor(IBitmap a, IBitmap b) ;
    
    /**
     * Sets this bitmap to a and not b
     * 
     *
     */
    void andNot(IBitmap a, IBitmap b) ;

    /**
     * @return the (bitwise) intersection of two bitmaps
     */
    IBitmap and(IBitmap b);
    
    /**
     * @return the (bitwise) union of two bitmaps
     */
    IBitmap or(IBitmap b);
    
    /**
     * @return the (bitwise) symmetric difference of two bitmaps
     */
    IBitmap xor(IBitmap b);
    
    /**
     * return IBitmap b and not this one
     */
    IBitmap andNot(IBitmap b);
    
    /**
     * Invert all the bits starting at position.
     */
    void not(long startIndex);
   
    /**
     * Execute proc on each set bit of the bitmap
     */
    void forEachBit(IMatchProcedure proc);
    
    /**
     * @return the positions of the set bits
     */
    Vector<Long> getPositions();
    
    /**
     * Size in byte
     */
    int sizeInBytes();
    
    /** 
     * @return Number of bytes that have been used to store data
     */
    int dataSizeInBytes();
    
    /** 
     * @return true if the bitmap is empty.
     */
    boolean isEmpty();
}
