package com.selsaren.bitmap;

import com.selsaren.dic.IPointList;

/**
 * Index over tuples of int keys, one key per level as counted by getLevels(). Each appended tuple
 * gets a position, and matches report those positions either as set bits of an IBitmap or as long
 * values. A query key equal to ANY (-1) matches any descendant of the parent level, so -1 cannot
 * serve as an ordinary key. Positions are long in match results, while append and size() use int.
 */
public interface IBitmapIndex {
	/**
	 * Added to levels enumeration, meaning that
	 * the level will match any descendent of the
	 * parent level
	 */
	public static final int ANY = -1;

	/**
	 * @return Number of levels in the index
	 */
	public int getLevels();

	/**
	 * Append a tuple in one shot
	 *
	 *@return the index of inserted element
	 */
	public int append(int[] keys) ;
	
	/**
	 * Append a tuple in one shot and associate
	 * the second parameter with the tuple (typically the fact id).
	 *
	 */
	public int append(IPointList keys, int index);
	
	/**
	 * Append an array of tuple in one shot
	 */
	public int append(IPointList data);

	/**
	 * 
	 * Append an array of tuple in one shot but with the offset and length constraint
	 */
	public int append(IPointList indexes, int offset, int length);
	
	/**
	 * Returns the activating entries in the BitmapIndex
	 *
	 */
	public long[] match(int[] keys);

	/**
	 * Returns a bitmap of activating entries in the BitmapIndex
	 * built from an array of keys. Equivalent to the function
	 * match, but with a bitmap object.
	 *
	 */
	public IBitmap matchBitmap(int[] keys);
	
	/**
	 * Returns a bitmap of activating entries in the BitmapIndex
	 * built from an array of keys.
	 *
	 */
	public IBitmap matchBitmap(int[] keys, boolean forceDontCompressLastKey);

	/**
	 * Matches a set of tuples.
	 *
	 */
	public long[] match(int[][] keys);

    /**
     * Returns a bitmap of activating entries in the queried BitmapIndex from an array of tuples.
     * 
     *
     * @param keys array of tuples
     * @return bitmap of activating entries
     */
	public IBitmap matchBitmap(int[][] keys);
	
	/**
	 * Traverse the tree stack of BitmapIndex and scrolls through all indices
	 * matching with the tuple k. On each match, we call the treatment procedure.
	 *
	 */
	public void matchProcedure(int[] k, IMatchProcedure proc, IBitmap... forbidden);
	
	/**
	 * Traverse the tree stack of BitmapIndex and scrolls through all indices
	 * matching with the tuples {@code tk}. On each match, we call the treatment procedure.
	 */
	public void matchProcedure(int[][] tk, IMatchProcedure proc, IBitmap... forbidden);
	
	/**
	 * Match all points in the underlying bitmap up to {@code levelEnd} and
	 * <em>decode</em> all remaining values up to the level {@code levels} 
	 * 
	 * @param levelEnd
	 * @param proc
	 * @param b
	 */
	public void decodeProcedure(int levelEnd, IDecodeProcedure proc, IBitmap b);
	
	/*
	 * Nb of tuples in the index
	 */
	public int size();

	/**
	 * Size in byte
	 */
	public int sizeInBytes() ;

	/**
	 * Erase all data from bitmapIndex
	 *
	 */
    public void clear();
}
