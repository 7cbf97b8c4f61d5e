package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Growable bitmap stored as 64-bit words, where bit i lives in word i >> 6 at offset i & 63. Only
 * the first bufferSize words count as content. Words past bufferSize are kept at zero so that
 * growing bufferSize never exposes stale bits.
 */
public class Bitmap implements IBitmap
{
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -889414518462759282L;

    // Default buffer size, in number of longs.
    public final static int DEFAULT_BUFFER_SIZE = 16;

    public final static int MAX_BUFFER_EXPANSION = 1024 * 1024;

    /**
     * List of long values, each with only one bit set. These can be used as
     * mask to test if a single bit is set in a 64-bit long.
     */
    public final static long[] SINGLE_BIT_LONGS = {
            1L, 1L << 1, 1L << 2, 1L << 3, 1L << 4, 1L << 5, 1L << 6, 1L << 7,
            1L << 8, 1L << 9, 1L << 10, 1L << 11, 1L << 12, 1L << 13, 1L << 14,
            1L << 15, 1L << 16, 1L << 17, 1L << 18, 1L << 19, 1L << 20, 1L << 21,
            1L << 22, 1L << 23, 1L << 24, 1L << 25, 1L << 26, 1L << 27, 1L << 28,
            1L << 29, 1L << 30, 1L << 31, 1L << 32, 1L << 33, 1L << 34, 1L << 35,
            1L << 36, 1L << 37, 1L << 38, 1L << 39, 1L << 40, 1L << 41, 1L << 42,
            1L << 43, 1L << 44, 1L << 45, 1L << 46, 1L << 47, 1L << 48, 1L << 49,
            1L << 50, 1L << 51, 1L << 52, 1L << 53, 1L << 54, 1L << 55, 1L << 56,
            1L << 57, 1L << 58, 1L << 59, 1L << 60, 1L << 61, 1L << 62, 1L << 63
    };

    // Number of bits in a word.
    public final static int WORD_BIT_SIZE = 64;
    // Base-2 logarithm of WORD_BIT_SIZE.
    public final static int WORD_BIT_SIZE_SHIFT = UnsafeUtil.getOrder(WORD_BIT_SIZE);
    // Mask used for offsets inside a word
    public final static long WORD_BIT_SIZE_MASK = (long)WORD_BIT_SIZE - 1;

    // Constant value containing only 0's
    public final static long ZEROES = 0;
    // Constant value containing only 1's
    public final static long ONES = 0xFFFFFFFFFFFFFFFFL;

    /**
     * Buffer containing the bitmap (array of bits represented by longs).
     */
    protected long[] buffer;
    /**
     * Number of valid elements in the bitmap.
     */
    protected int bufferSize;

    /**
     * Default constructor. Creates an empty bitmap of default length (in the order of
     * 1000 0's).
     */
    public Bitmap()
    {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Constructor which takes an optional size argument which enables to set the initial
     * buffer capacity. Initial size is expressed in numbers of 64-bit blocks.
     *
     * @param initialBufferSize the initial size of the buffer (number of 64-bits blocks).
     */
    public Bitmap(int initialBufferSize)
    {
        // The bitmap starts with no valid words; the buffer is only capacity.
        bufferSize = 0;
        buffer = new long[initialBufferSize];
        Arrays.fill(buffer, ZEROES);
    }

    /**
     * Creates a bitmap as a copy of b.
     *
     * @param b the bitmap to copy.
     */
    public Bitmap(Bitmap b)
    {
        bufferSize = b.bufferSize;
        // The copy's capacity is trimmed to exactly the source's valid words, so the first set
        // beyond them reallocates.
        buffer = Arrays.copyOf(b.buffer, b.bufferSize);
    }

    /**
     * Creates a bitmap as a copy of b, with a given capacity.
     *
     * @param b the bitmap to copy.
     * @param initialBufferSize the initial size of the buffer (number of 64-bits blocks).
     */
    public Bitmap(Bitmap b, int initialBufferSize)
    {
        // bufferSize is capped at the new capacity, so a smaller capacity truncates the content. A
        // larger one pads with zero words.
        bufferSize = Math.min(b.bufferSize, initialBufferSize);
        buffer = Arrays.copyOf(b.buffer, initialBufferSize);
    }

    /*
     * BITMAP UTILITARY METHODS
     */

    /**
     * Retrieve the bit at index i of the bitmap passed as argument. Returns true if the bit
     * at index i is set to 1, false otherwise.
     *
     * @param bitmap the bitmap used to retrieve the value.
     * @param i The index (in bits) of the value to check in the bitmap.
     * @return Returns true if the bit at index i is set to 1, false otherwise.
     */
    public final static boolean get(long bitmap, long i)
    {
        // Masking with ~63 rejects every index outside 0..63 in one test, including negatives,
        // whose high bits are set.
        if((i & ~WORD_BIT_SIZE_MASK) != 0)
        {
            return false;
        }
        return (bitmap & SINGLE_BIT_LONGS[(int)i]) != 0;
    }

    /**
     * Retrieve the bit at index i of the bitmap passed as argument. Returns true if the bit
     * at index i is set to 1, false otherwise.
     *
     * @param bitmap the bitmap used to retrieve the value.
     * @param i The index (in bits) of the value to check in the bitmap.
     * @return Returns true if the bit at index i is set to 1, false otherwise.
     */
    public final static boolean get(long[] bitmap, long i)
    {
        return get(bitmap, bitmap.length, i);
    }

    /**
     * Retrieve the bit at index i of the bitmap passed as argument. Returns true if the bit
     * at index i is set to 1, false otherwise.
     *
     * @param bitmap the bitmap used to retrieve the value.
     * @param bitmapSize the number of blocks in the bitmap.
     * @param i The index (in bits) of the value to check in the bitmap.
     * @return Returns true if the bit at index i is set to 1, false otherwise.
     */
    protected final static boolean get(long[] bitmap, int bitmapSize, long i)
    {
        // Negative indexes would otherwise produce a negative word and an out-of-bounds access.
        if(i < 0)
        {
            return false;
        }
        int word = (int)(i >> WORD_BIT_SIZE_SHIFT);
        // Bits past the valid words read as unset, whatever the array capacity is.
        if(word >= bitmapSize)
        {
            return false;
        }
        int index = (int)(i & WORD_BIT_SIZE_MASK);
        return (bitmap[word] & SINGLE_BIT_LONGS[index]) != 0;
    }

    /**
     * Sets the bit at index i in the bitmap passed as argument. Returns a bitmap with the
     * bit set and all other bits the same as in the original bitmap.
     *
     * @param bitmap a 64 bit word containing a set of bits.
     * @param i The index (in bits) of the bit to set in the bitmap.
     * @return Returns the word given as argument, with the i-th bit set.
     */
    public final static long set(long bitmap, long i)
    {
        // i must be in 0..63, or the table lookup throws.
        return bitmap | SINGLE_BIT_LONGS[(int)i];
    }

    /**
     * Copy bits of bitmapToMerge into a bitmap and returns it.
     */
    public final static long or(long bitmap, long bitmapToMerge)
    {
        return bitmap | bitmapToMerge;
    }

    /**
     * Merges every set bit of both bitmaps into a new bitmap and returns it. When one of
     * them is null, the other one is returned.
     */
    public final static long[] or(long[] bitmap, long[] bitmapToMerge)
    {
        // When one side is null, the other array is returned as is, not as a new array.
        if(bitmap == null && bitmapToMerge == null)
        {
            return null;
        }
        else if(bitmap == null)
        {
            return bitmapToMerge;
        }
        else if(bitmapToMerge == null)
        {
            return bitmap;
        }
        // The result is as long as the longer input. Words only one input covers keep that input's
        // value.
        int num = Math.max(bitmap.length, bitmapToMerge.length);
        long[] ret = new long[num];
        for(int i = 0; i < bitmap.length; i++)
        {
            ret[i] |= bitmap[i];
        }
        for(int i = 0; i < bitmapToMerge.length; i++)
        {
            ret[i] |= bitmapToMerge[i];
        }

        return ret;
    }

    /**
     * Returns a string of "0" and "1" characters which corresponds to the bitmap value (1
     * means the bit corresponding to the index is set, 0 it is not set).
     */
    public final static String toString(long bitmap)
    {
        // Bit 0 is written first, so the string reads from the lowest bit, left to right.
        StringBuilder ret = new StringBuilder(WORD_BIT_SIZE);
        for(int i = 0; i < WORD_BIT_SIZE; i++)
        {
            if(get(bitmap, i))
            {
                ret.append("1");
            }
            else
            {
                ret.append("0");
            }
        }

        return ret.toString();
    }

    /**
     * Returns a string of "0" and "1" characters which corresponds to the bitmap value (1
     * means the bit corresponding to the index is set, 0 it is not set).
     */
    public final static String toString(long[] bitmap)
    {
        if(bitmap == null)
        {
            return "";
        }
        int num = WORD_BIT_SIZE * bitmap.length;
        StringBuilder ret = new StringBuilder(num);
        for(int i = 0; i < num; i++)
        {
            if(get(bitmap, i))
            {
                ret.append("1");
            }
            else
            {
                ret.append("0");
            }
        }

        return ret.toString();
    }

    /**
     * Sets the i-th bit of a bitmap (long array), expanding it if needed.
     *
     * @param bitmap an array of 64 bit words containing a set of bits.
     * @param i the index of the bit to set
     * @return the bitmap with the i-th bit set.
     */
    public final static long[] set(long[] bitmap, long i)
    {
        // Example: i = 130 gives word 2 and offset 2.
        int word = (int)(i >> WORD_BIT_SIZE_SHIFT);
        int index = (int)(i & WORD_BIT_SIZE_MASK);

        // Growth here is exact (word + 1 words, no doubling). The array may be replaced, so
        // callers must keep the returned reference.
        long[] ret = ensureCapacity(bitmap, word + 1, false);
        ret[word] = ret[word] | SINGLE_BIT_LONGS[index];
        return ret;
    }

    /**
     * Only the first bufferSize words are inspected; the rest of the array is ignored.
     */
    public static boolean isEmpty(long[] bitmap, int bufferSize)
    {
        for(int i = 0; i < bufferSize; i++)
        {
            if(Long.bitCount(bitmap[i]) > 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of bits set in a bitmap.
     *
     * @return the number of bits set in a bitmap.
     */
    public final static int getCardinality(long[] bitmap)
    {
        int ret = 0;
        // This counts over the whole array length, not a valid-word count.
        for(int i = 0; i < bitmap.length; i++)
        {
            ret += Long.bitCount(bitmap[i]);
        }
        return ret;
    }

    /*
     * BITMAP UTILITARY STATIC METHODS
     */

    /**
     * Sets the i-th bit to 0 of a bitmap (represented as a long) and returns the corresponding
     * value.
     *
     * @param bitmap the bitmap in which the i-th bit bit must be cleared.
     * @param i the index of the bit to clear.
     * @return a 64 bit long word with the i-th bit set to 0 and with every other bit remaining
     *   the same as in the bitmap given as argument.
     */
    public final static long clear(long bitmap, long i)
    {
        return bitmap & ~SINGLE_BIT_LONGS[(int)i];
    }

    /**
     * Sets the i-th bit to 0 of a bitmap (represented as an array of longs) and returns the
     * corresponding bitmap.
     *
     * @param bitmap the bitmap in which the i-th bit bit must be cleared.
     * @param i the index of the bit to clear.
     * @return the bitmap given as argument, with the i-th bit set to 0 and with every other
     *   bit remaining the same.
     */
    public final static long[] clear(long[] bitmap, long i)
    {
        // Unlike set, this never grows the array; i must fall inside its current length.
        int word = (int)(i >> WORD_BIT_SIZE_SHIFT);
        int index = (int)(i & WORD_BIT_SIZE_MASK);

        bitmap[word] = bitmap[word] & ~SINGLE_BIT_LONGS[index];
        return bitmap;
    }

    /**
     * Returns the number of bits set to 1 in a bitmap.
     *
     * @return the number of bits set to 1 in a bitmap.
     */
    public final static long cardinality(long[] bitmap)
    {
        long cardinality = 0;

        final int len = bitmap.length;
        for(int i = 0; i < len; i++)
        {
            cardinality += Long.bitCount(bitmap[i]);
        }

        return cardinality;
    }

    /**
     * Expands the bitmap if it is needed to enable insertion of non-null values with id up
     * to the given capacity.
     *
     * @param buffer internal buffer.
     * @param capacity capacity of the bitmap (in number of 64-bits block).
     * @param doubleOnExpand flag to indicate whether the new length must be at least twice
     *   the old length, or just equal to the capacity.
     */
    protected final static long[] ensureCapacity(long[] buffer, int capacity, boolean doubleOnExpand)
    {
        int oldLength = buffer.length;
        // The buffer is returned unchanged when it is already large enough, so callers must not
        // assume a fresh copy.
        if(capacity > oldLength)
        {
            // With doubling, old length 16 and capacity 17 give 32 words, while capacity 40 gives
            // 40.
            int newLength = doubleOnExpand ? Math.max(capacity, oldLength << 1) : capacity;
            long[] newBuffer = Arrays.copyOf(buffer, newLength);
            Arrays.fill(newBuffer, oldLength, newLength, ZEROES);
            return newBuffer;
        }
        return buffer;
    }

    /**
     * Computes the number of words necessary to store the bitmap given an integer corresponding
     * to the largest ID in the bitmap.
     *
     * @param maxId the largest ID in a bitmap.
     * @return an integer corresponding to the number of 64-bit words needed to store the bitmap.
     */
    public static final int computeTargetCapacity(long maxId)
    {
        // Example: maxId 63 needs 1 word, maxId 64 needs 2. The unsigned shift keeps a negative
        // maxId from giving a negative word count.
        return (int)((maxId >>> WORD_BIT_SIZE_SHIFT) + 1);
    }

    /*
     * BITMAP PUBLIC METHODS
     */

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#clone()
     */
    @Override
    public Bitmap clone()
    {
        return new Bitmap(this);
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#clear()
     */
    @Override
    public void clear()
    {
        bufferSize = 0;
        // The whole array is zeroed, not only the valid words, to keep the rule that words past
        // bufferSize are zero.
        Arrays.fill(buffer, ZEROES);
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#get(long)
     */
    @Override
    public boolean get(long i)
    {
        return get(buffer, bufferSize, i);
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#set(long)
     */
    @Override
    public void set(long i)
    {
        // The static set may return a new, larger array, so the field must be reassigned before
        // use.
        buffer = set(buffer, i);

        int word = (int)(i >> WORD_BIT_SIZE_SHIFT);
        // bufferSize only grows here. Setting a bit inside the valid range leaves it unchanged.
        if(bufferSize <= word)
        {
            bufferSize = word + 1;
        }
    }

    /**
     * This grows with doubling and returns the resulting capacity in words, which may exceed the
     * request.
     */
    public int ensureCapacity(int capacity)
    {
        buffer = ensureCapacity(buffer, capacity, true);
        return buffer.length;
    }

    public int getCapacity()
    {
        return buffer.length;
    }

    /**
     * Appends a whole 64-bit word after the current valid words, growing the buffer if needed.
     */
    public int add(long data)
    {
        ensureCapacity(bufferSize + 1);
        buffer[bufferSize++] = data;

        return 0;
    }

    @Override
    public int cardinality()
    {
        // Only valid words are counted, unlike the static cardinality, which spans the whole
        // array.
        int length = bufferSize;

        int cardinality = 0;
        for(int i = 0; i < length; i++)
        {
            cardinality += Long.bitCount(buffer[i]);
        }
        return cardinality;
    }

    @Override
    public void not(long sizeInBits)
    {
        // A size of zero leaves no valid words.
        if(sizeInBits == 0)
        {
            if(bufferSize != 0)
            {
                Arrays.fill(buffer, 0, bufferSize, ZEROES);
                bufferSize = 0;
            }
            return;
        }

        // Example: sizeInBits = 70 gives last word 1 and offset 5.
        int word = (int)((sizeInBits - 1) >>> WORD_BIT_SIZE_SHIFT);
        int index = (int)((sizeInBits - 1) & WORD_BIT_SIZE_MASK);

        // When the last word covered by sizeInBits lies within the current buffer, the
        // content is negated in place and the trailing words are cleared.
        if(word < bufferSize)
        {
            int i;
            for(i = 0; i < word; i++)
            {
                buffer[i] = ~buffer[i];
            }
            // With offset 5, ONES >>> 58 keeps the low 6 bits, so bits 64..69 are the only bits
            // kept in word 1.
            long mask = ONES >>> (int)(WORD_BIT_SIZE_MASK - index);
            buffer[i] = ~buffer[i] & mask;
            i++;

            // Set all remaining words to 0.
            for(; i < bufferSize; i++)
            {
                // Words past the new size are zeroed to keep the rule that words beyond bufferSize
                // are zero.
                buffer[i] = ZEROES;
            }
            bufferSize = word + 1;
        }
        else
        {
            // We need to allocate a new buffer because the current one is not big enough.
            long[] newBuffer = new long[word + 1];
            // Words that were already valid are negated. The words between the old size and the
            // last word were all zero, so they become all ones.
            for(int i = 0; i < bufferSize; i++)
            {
                newBuffer[i] = ~buffer[i];
            }
            // The remaining words are only made of bits set to 1
            Arrays.fill(newBuffer, bufferSize, word, ONES);
            newBuffer[word] = ONES >>> (int)(WORD_BIT_SIZE_MASK - index);
            buffer = newBuffer;
            bufferSize = word + 1;
        }
    }

    @Override
    public void and(IBitmap operand, IBitmap res)
    {
        Bitmap other = (Bitmap)operand;
        Bitmap result = (Bitmap)res;

        // Words past the shorter operand count as zero, so the intersection stops there.
        int length = Math.min(bufferSize, other.bufferSize);

        // result must already hold at least length words; its buffer is not grown here.
        for(int i = 0; i < length; i++)
        { // O(n)
            result.buffer[i] = buffer[i] & other.buffer[i];
        }
        if(result.bufferSize > length)
        {
            Arrays.fill(result.buffer, length, result.bufferSize, ZEROES);
        }
        result.bufferSize = length;
    }

    @Override
    public IBitmap and(IBitmap other)
    {
        Bitmap operand = (Bitmap)other;

        int length = Math.min(this.bufferSize, operand.bufferSize);

        Bitmap result = new Bitmap(length);

        for(int i = 0; i < length; i++)
        { // O(n)
            result.buffer[i] = this.buffer[i] & operand.buffer[i];
        }
        result.bufferSize = length;
        return result;
    }

    @Override
    public void or(IBitmap operand, IBitmap res)
    {
        Bitmap other = (Bitmap)operand;
        Bitmap result = (Bitmap)res;

        if(bufferSize >= other.bufferSize)
        {
            // The result is grown before writing, so a smaller result bitmap is accepted.
            result.ensureCapacity(bufferSize);

            for(int i = 0; i < other.bufferSize; i++)
            { // O(n)
                result.buffer[i] = buffer[i] | other.buffer[i];
            }
            // Past the shorter operand, OR with zero copies the longer operand's words.
            for(int i = other.bufferSize; i < bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = buffer[i];
            }
            if(result.bufferSize > bufferSize)
            {
                Arrays.fill(result.buffer, bufferSize, result.bufferSize, ZEROES);
            }
            result.bufferSize = bufferSize;
        }
        else
        {
            result.ensureCapacity(other.bufferSize);

            for(int i = 0; i < bufferSize; i++)
            { // O(n)
                result.buffer[i] = other.buffer[i] | buffer[i];
            }
            for(int i = bufferSize; i < other.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = other.buffer[i];
            }
            if(result.bufferSize > other.bufferSize)
            {
                Arrays.fill(result.buffer, other.bufferSize, result.bufferSize, ZEROES);
            }
            result.bufferSize = other.bufferSize;
        }
    }

    @Override
    public IBitmap or(IBitmap operand)
    {
        Bitmap other = (Bitmap)operand;

        if(this.bufferSize >= other.bufferSize)
        {
            Bitmap result = new Bitmap(this.bufferSize);
            for(int i = 0; i < other.bufferSize; i++)
            { // O(n)
                result.buffer[i] = this.buffer[i] | other.buffer[i];
            }
            for(int i = other.bufferSize; i < this.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = this.buffer[i];
            }
            result.bufferSize = this.bufferSize;
            return result;
        }
        else
        {
            Bitmap result = new Bitmap(other.bufferSize);
            for(int i = 0; i < this.bufferSize; i++)
            { // O(n)
                result.buffer[i] = other.buffer[i] | this.buffer[i];
            }
            for(int i = this.bufferSize; i < other.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = other.buffer[i];
            }
            result.bufferSize = other.bufferSize;
            return result;
        }
    }

    @Override
    public void xor(IBitmap operand, IBitmap res)
    {
        Bitmap other = (Bitmap)operand;
        Bitmap result = (Bitmap)res;

        if(bufferSize >= other.bufferSize)
        {
            // Unlike or, the result buffer is not grown here. It must already hold the larger
            // operand's valid words.
            for(int i = 0; i < other.bufferSize; i++)
            { // O(n)
                result.buffer[i] = buffer[i] ^ other.buffer[i];
            }
            for(int i = other.bufferSize; i < bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = buffer[i];
            }
            if(result.bufferSize > bufferSize)
            {
                Arrays.fill(result.buffer, bufferSize, result.bufferSize, ZEROES);
            }
            result.bufferSize = bufferSize;
        }
        else
        {
            for(int i = 0; i < bufferSize; i++)
            { // O(n)
                result.buffer[i] = other.buffer[i] ^ buffer[i];
            }
            for(int i = bufferSize; i < other.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = other.buffer[i];
            }
            if(result.bufferSize > other.bufferSize)
            {
                Arrays.fill(result.buffer, other.bufferSize, result.bufferSize, ZEROES);
            }
            result.bufferSize = other.bufferSize;
        }
    }

    @Override
    public IBitmap xor(IBitmap operand)
    {
        Bitmap other = (Bitmap)operand;

        if(this.bufferSize >= other.bufferSize)
        {
            Bitmap result = new Bitmap(this.bufferSize);
            for(int i = 0; i < other.bufferSize; i++)
            { // O(n)
                result.buffer[i] = this.buffer[i] ^ other.buffer[i];
            }
            for(int i = other.bufferSize; i < this.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = this.buffer[i];
            }
            result.bufferSize = this.bufferSize;
            return result;
        }
        else
        {
            Bitmap result = new Bitmap(other.bufferSize);
            for(int i = 0; i < this.bufferSize; i++)
            { // O(n)
                result.buffer[i] = other.buffer[i] ^ this.buffer[i];
            }
            for(int i = this.bufferSize; i < other.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = other.buffer[i];
            }
            result.bufferSize = other.bufferSize;
            return result;
        }
    }

    /**
     * The result buffer must already hold this bitmap's valid words; it is not grown here.
     */
    @Override
    public void andNot(IBitmap operand, IBitmap res)
    {
        Bitmap other = (Bitmap)operand;
        Bitmap result = (Bitmap)res;

        if(result.bufferSize > bufferSize)
        {
            Arrays.fill(result.buffer, bufferSize, result.bufferSize, ZEROES);
        }
        if(bufferSize >= other.bufferSize)
        {
            for(int i = 0; i < other.bufferSize; i++)
            { // O(n)
                result.buffer[i] = buffer[i] & ~other.buffer[i];
            }
            for(int i = other.bufferSize; i < bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = buffer[i];
            }
            result.bufferSize = bufferSize;
        }
        else
        {
            // Only this bitmap's words can contribute, since its bits past bufferSize are zero.
            // The result is never longer than this.
            for(int i = 0; i < bufferSize; i++)
            { // O(n)
                result.buffer[i] = ~other.buffer[i] & buffer[i];
            }
            result.bufferSize = bufferSize;
        }
    }

    @Override
    public IBitmap andNot(IBitmap operand)
    {
        Bitmap other = (Bitmap)operand;

        if(this.bufferSize >= other.bufferSize)
        {
            Bitmap result = new Bitmap(this.bufferSize);
            for(int i = 0; i < other.bufferSize; i++)
            { // O(n)
                result.buffer[i] = this.buffer[i] & ~other.buffer[i];
            }
            for(int i = other.bufferSize; i < this.bufferSize; i++)
            { // O(n/2)
                result.buffer[i] = this.buffer[i];
            }
            result.bufferSize = this.bufferSize;
            return result;
        }
        else
        {
            // Capacity and valid length follow this bitmap, which is the shorter operand here.
            Bitmap result = new Bitmap(this.bufferSize);
            for(int i = 0; i < this.bufferSize; i++)
            { // O(n)
                result.buffer[i] = ~other.buffer[i] & this.buffer[i];
            }
            result.bufferSize = this.bufferSize;
            return result;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#forEachBit(com.selsaren.bitmap.IMatchProcedure)
     */
    @Override
    public void forEachBit(IMatchProcedure procedure)
    {
        int length = bufferSize;
        for(int word = 0; word < length; word++)
        {
            long data = buffer[word];
            // Bits are reported in ascending order: word by word, and lowest bit first within a
            // word.
            for(int bit = 0; bit < Bitmap.WORD_BIT_SIZE; bit++)
            {
                if((SINGLE_BIT_LONGS[bit] & data) != 0)
                {
                    // The position is computed in int arithmetic as bit + word * 64.
                    if(!procedure.match(bit + (word << WORD_BIT_SIZE_SHIFT)))
                    {
                        // Abort loop when the match procedure returns false
                        return;
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#sizeInBytes()
     */
    @Override
    public int sizeInBytes()
    {
        // Fixed object overhead plus the content of the buffer.
        return 42 + buffer.length * 8;
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#dataSizeInBytes()
     */
    @Override
    public int dataSizeInBytes()
    {
        return buffer.length * 8;
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        return isEmpty(buffer, bufferSize);
    }

    /*
     * (non-Javadoc)
     * @see com.selsaren.bitmap.IBitmap#getPositions()
     */
    @Override
    public Vector<Long> getPositions()
    {
        Vector<Long> vector = new Vector<Long>();

        int length = bufferSize;
        for(int word = 0; word < length; ++word)
        {
            long data = buffer[word];
            for(int bit = 0; bit < WORD_BIT_SIZE; ++bit)
            {
                if((SINGLE_BIT_LONGS[bit] & data) != 0)
                {
                    // word is widened to long before shifting, so positions past the int range are
                    // not truncated.
                    vector.add((bit + ((long)word << WORD_BIT_SIZE_SHIFT)));
                }
            }
        }
        return vector;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Long> iterator()
    {
        return new BitmapIterator();
    }

    /**
     * Implementation of the iterator which returns 'true' to hasNext when there is a new value to
     * read, and false otherwise. The Iterator's remove method is not supported, calling it
     * throws an UnsupportedOperationException.
     */
    protected class BitmapIterator implements Iterator<Long>
    {
        /**
         * -1 marks an iterator that has not yet located its first bit.
         */
        protected long currentPosition = -1;
        protected boolean hasNext;

        protected BitmapIterator()
        {
            // Setup the iterator by finding the first matching id.

            if(bufferSize > 0)
            {
                // With no valid words, hasNext stays false and next must not be called.
                this.prepare();
            }
            else
            {
                this.hasNext = false;
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasNext;
        }

        /**
         * Moves currentPosition to the next set bit after it, or sets hasNext to false when none
         * remains.
         */
        protected void prepare()
        {
            // Check if the iterator still hasn't been initialized
            if(this.currentPosition < 0 && bufferSize > 0)
            {
                // Look for the first bit set in the first data element, and return id corresponding to the set bit.
                // Otherwise, we simply don't have any record
                long data = buffer[0];
                // The first word is scanned from bit 0, because the general search below starts
                // one bit after currentPosition.
                for(int bit = 0; bit < Bitmap.WORD_BIT_SIZE; ++bit)
                {
                    if((SINGLE_BIT_LONGS[bit] & data) != 0)
                    {
                        this.currentPosition = bit;
                        this.hasNext = true;
                        return;
                    }
                }
                // Word 0 has no set bit, including bit 0, so the search can resume after position
                // 0.
                this.currentPosition = 0;
            }

            int currentWord = (int)(this.currentPosition >> WORD_BIT_SIZE_SHIFT);
            int currentBit = (int)(this.currentPosition & WORD_BIT_SIZE_MASK);

            // Find the next set bit index
            int length = bufferSize;

            for(int word = currentWord; word < length; ++word)
            {
                long data = buffer[word];
                // Only the starting word skips up to currentBit. Later words are scanned from bit
                // 0.
                int startBit = (word == currentWord) ? currentBit + 1 : 0;
                for(int bit = startBit; bit < WORD_BIT_SIZE; ++bit)
                {
                    if((SINGLE_BIT_LONGS[bit] & data) != 0)
                    {
                        this.currentPosition = bit + ((long)word << WORD_BIT_SIZE_SHIFT);
                        this.hasNext = true;
                        return;
                    }
                }
            }
            this.hasNext = false;
            return;
        }

        @Override
        public Long next()
        {
            // The current position is captured before advancing, since prepare overwrites it.
            long current = this.currentPosition;
            this.prepare();
            return Long.valueOf(current);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("Bitmap iterator does not support removals.");
        }
    }

    @Override
    public int hashCode()
    {
        int hashCode = 0;

        // Only about ten words are sampled, counting back from the last valid word. For example,
        // 25 words give a period of 2, so words 24, 22, ... 0 are hashed.
        int period = Math.max(1, bufferSize / 10);

        // The hash depends only on bufferSize and word values, so bitmaps that are equal under
        // equals get equal hashes.
        for(int w = bufferSize - 1; w >= 0; w -= period)
        {
            long word = buffer[w];
            // Use methods inspired by Long.hashCode().
            hashCode ^= (int)(word ^ (word >>> 32));
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }
        if(!(other instanceof Bitmap))
        {
            return false;
        }

        final Bitmap bitmap = (Bitmap)other;

        // Bitmaps with the same bits but a different number of valid words are not equal.
        if(bufferSize != bitmap.bufferSize)
        {
            return false;
        }
        for(int w = bufferSize - 1; w >= 0; w--)
        {
            if(buffer[w] != bitmap.buffer[w])
            {
                return false;
            }
        }

        return true;
    }
}
