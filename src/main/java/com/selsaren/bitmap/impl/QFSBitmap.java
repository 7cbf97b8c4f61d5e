package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * <p>
 * Compressed bitmap made of Fill-Words and Literal-Words stored in a single array of longs.
 * </p>
 * <p>
 * A Fill-Word stores a number of words whose bits all have the same value (the fill bit), the
 * number of Literal-Words that directly follow it, and optionally a sparse word described by a
 * list of up to three bit positions.
 * </p>
 * <p>
 * Bits can only be set in increasing word order with {@link #set(long)}.
 * </p>
 */
public class QFSBitmap implements IBitmap {
	private static final long serialVersionUID = 486474166406738852L;
	// Default initial size for the buffer
	private static final int DEFAULT_BUFFER_SIZE = 1 << 2;
	// Minimum size for the buffer
	public static final int MIN_BUFFER_SIZE = 3;
	// Size in bits of a word (amount of bits to store a long)
	static final int WORD_BIT_SIZE = 1 << 6;
	// log2(WORD_BIT_SIZE)
	private static final int LG_WORD_BIT_SIZE = 6;
	// (WORD_BIT_SIZE - 1)
	private static final int WORD_BIT_SIZE_MINUS_ONE = WORD_BIT_SIZE - 1;

	public static final long ZEROES = 0;
	public static final long ONES = -1;

	/*
	 * Layout of a Fill-Word:
	 * bit 63: FILL_BIT, value of the filled bits
	 * bit 62: SPARSE_BIT, the fill is followed by one word described by the position list
	 * bits 44-61: POSITION_LIST, up to 3 positions of 6 bits each
	 * bits 22-43: LITERAL_COUNT, number of Literal-Words following the Fill-Word
	 * bits 0-21: FILL_LENGTH, number of filled words
	 */
	static final long FILL_BIT = 0x8000000000000000L;
	static final long SPARSE_BIT = 0x4000000000000000L;
	private static final int BITS_FOR_FILL_LENGTH = 22;
	private static final int BITS_FOR_LITERAL_COUNT = 22;
	static final int SHIFT_POSITION = LG_WORD_BIT_SIZE;
	/** we work with 3 positions exactly */
	static final int NB_POSITIONS = 3;
	private static final int BITS_FOR_POSITION_LIST = NB_POSITIONS * SHIFT_POSITION;
	/* 22 */
	static final int SHIFT_LITERAL_COUNT = BITS_FOR_FILL_LENGTH;
	/* 44 */
	static final int SHIFT_POSITION_LIST = SHIFT_LITERAL_COUNT + BITS_FOR_LITERAL_COUNT;
	/* 0x3fffffL */
	static final long MASK_FILL_LENGTH = (1L << BITS_FOR_FILL_LENGTH) - 1;

	/* 4_194_303 */
	static final long LARGEST_FILL_LENGTH = (1L << BITS_FOR_FILL_LENGTH) - 1;
	static final long INCR_FILL_LENGTH = 1;

	/* 4_194_303 */
	static final int LARGEST_LITERAL_COUNT = (1 << BITS_FOR_LITERAL_COUNT) - 1;
	/* 0xfffffc00000L */
	static final long MASK_LITERAL_COUNT = MASK_FILL_LENGTH << SHIFT_LITERAL_COUNT;

	/* 0x3ffff00000000000L */
	static final long MASK_POSITION_LIST = ((1L << BITS_FOR_POSITION_LIST) - 1) << SHIFT_POSITION_LIST;

	/* 4_194_304 */
	static final long INCR_LITERAL_COUNT = 1L << SHIFT_LITERAL_COUNT;

	static final long SINGLE_POSITION_MASK = (1L << SHIFT_POSITION) - 1L;

	static final long EMPTY = 0;

	private static final long[] POSITIONS_SHIFTS = new long[] { SHIFT_POSITION_LIST,
			SHIFT_POSITION_LIST + SHIFT_POSITION, SHIFT_POSITION_LIST + 2 * SHIFT_POSITION };

	private static final long[] POSITIONS_MASKS = new long[] { SINGLE_POSITION_MASK << POSITIONS_SHIFTS[0],
			SINGLE_POSITION_MASK << POSITIONS_SHIFTS[1], SINGLE_POSITION_MASK << POSITIONS_SHIFTS[2] };

	private static final long LAST_POSITION_MASK = POSITIONS_MASKS[NB_POSITIONS - 1];

	// SINGLE_BIT_LONGS[i] has only bit i set, bit 0 being the most significant bit
	protected static final long[] SINGLE_BIT_LONGS = new long[] { 0x8000000000000000L, 0x4000000000000000L, 0x2000000000000000L,
			0x1000000000000000L, 0x800000000000000L, 0x400000000000000L, 0x200000000000000L, 0x100000000000000L,
			0x80000000000000L, 0x40000000000000L, 0x20000000000000L, 0x10000000000000L, 0x8000000000000L,
			0x4000000000000L, 0x2000000000000L, 0x1000000000000L, 0x800000000000L, 0x400000000000L,
			0x200000000000L, 0x100000000000L, 0x80000000000L, 0x40000000000L, 0x20000000000L, 0x10000000000L,
			0x8000000000L, 0x4000000000L, 0x2000000000L, 0x1000000000L, 0x800000000L,
			0x400000000L, 0x200000000L, 0x100000000L, 0x80000000L, 0x40000000L,
			0x20000000, 0x10000000, 0x8000000, 0x4000000, 0x2000000,
			0x1000000, 0x800000, 0x400000, 0x200000, 0x100000,
			0x80000, 0x40000, 0x20000, 0x10000, 0x8000,
			0x4000, 0x2000, 0x1000, 0x800, 0x400,
			0x200, 0x100, 0x80, 0x40, 0x20,
			0x10, 0x8, 0x4, 0x2, 0x1
	};
	static final int OFFSET = 2;
	/*
	 * Header of the buffer: buffer[0] holds the current word position (low 32 bits) and the
	 * current virtual word position (high 32 bits), buffer[1] holds the position of the last
	 * Fill-Word. The encoded words start at OFFSET.
	 */
	private static final long CVW_POS_MASK = 0xFFFFFFFF00000000L;
	private static final int CVWP_OFFSET = 0;
	private static final long CW_POS_MASK = 0x00000000FFFFFFFFL;
	private static final int CWP_OFFSET = 0;
	private static final int LAST_FILL_WORD_POS = 1;
	protected long[] buffer;

	/**
	 * Default constructor.
	 * 
	 */
	public QFSBitmap() {
		this(DEFAULT_BUFFER_SIZE);
		init(buffer);
	}

	/**
	 * Constructor with specific initial buffer size.
	 * 
	 * @param initialSizeInWords
	 */
	public QFSBitmap(final int initialSizeInWords) {
		buffer = new long[initialSizeInWords];
		init(buffer);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param bitmap
	 */
	protected QFSBitmap(final QFSBitmap bitmap) {
		buffer = Arrays.copyOf(bitmap.buffer, bitmap.buffer.length);
	}

	/**
	 * Constructor with buffer init.
	 * 
	 * @param buffer
	 */
	public QFSBitmap(final long[] buffer) {
		this.buffer = buffer;
	}

	private static void init(final long[] buffer) {
		// - first word stores the current word position and the current virtual word position
		// - second word stores the last fill word position
		buffer[CWP_OFFSET] = 2;
		buffer[LAST_FILL_WORD_POS] = 2;
		buffer[2] = 0;
	}

	/**
	 * Clone the bitmap.
	 * 
	 */
	@Override
	public QFSBitmap clone() {
		return new QFSBitmap(this);
	}

	/**
	 * Reset the bitmap to a complete empty state.
	 * 
	 */
	@Override
	public void clear() {
		init(buffer);
	}

	/**
	 * Check if bitmap is empty.
	 * 
	 */
	@Override
	public boolean isEmpty() {
		return buffer[2] == 0;
	}

	protected int getCurrentWordPos() {
		return (int) (buffer[CWP_OFFSET] & CW_POS_MASK);
	}

	protected void setCurrentWordPos(int currentWordPos) {
		// Only the low half is replaced; currentWordPos is OR-ed after masking, so a negative int
		// would sign-extend into the virtual position half.
		buffer[CWP_OFFSET] = (buffer[CWP_OFFSET] & ~CW_POS_MASK) | currentWordPos;
	}

	protected int getCurrentVirtualWordPos() {
		return (int) (buffer[CVWP_OFFSET] >>> 32);
	}

	protected void setCurrentVirtualWordPos(int currentVirtualWordPos) {
		// The virtual position is shifted into the high half and the low half is kept from the
		// existing value.
		buffer[CVWP_OFFSET] = ((long) currentVirtualWordPos << 32L) | (CW_POS_MASK & buffer[CVWP_OFFSET]);
	}

	public int getLastFillWordPos() {
		return (int) buffer[LAST_FILL_WORD_POS];
	}

	protected void setLastFillWordPos(int lastFillWordPos) {
		buffer[LAST_FILL_WORD_POS] = lastFillWordPos;
	}

	/**
	 * Provides a QFSRun instance that can be used to iterate over the runs of the contained
	 * data.
	 * 
	 */
	public QFSRun getRunIterator() {
		return new QFSRun(buffer, LAST_FILL_WORD_POS + 1, getCurrentWordPos());
	}

	/**
	 * Set the bit at position i to 1. The bit must not be in a word before the current word.
	 * 
	 */
	@Override
	public void set(long i) {
		final int bitPosition = (int) (i & WORD_BIT_SIZE_MINUS_ONE);
		final int virtualWordPos = (int) (i >>> LG_WORD_BIT_SIZE);
		final int lastFillWordPos = getLastFillWordPos();
		// Bits are appended only: a word before the current virtual word cannot be reached any
		// more.
		if (virtualWordPos < getCurrentVirtualWordPos()) {
			throw new IllegalArgumentException(
					"Trying to append a bit at position " + i + " which is less than the bitmap size: " + getCurrentVirtualWordPos()
							* WORD_BIT_SIZE);
		}

		int currentWordPos = getCurrentWordPos();
		// An empty bitmap is recognized by a zero first header, so a first bit goes either to a
		// literal (word 0) or to a sparse zero-fill.
		if (buffer[OFFSET] == EMPTY) {
			if (virtualWordPos == getCurrentVirtualWordPos()) {
				// first word of the bitmap: a header followed by a single literal
				buffer[OFFSET] = INCR_LITERAL_COUNT;
				pushBack(SINGLE_BIT_LONGS[bitPosition]);
			} else {
				// The skipped words are split into headers of at most LARGEST_FILL_LENGTH; e.g.
				// virtualWordPos 4_194_305 gives one full header and a final one of length 2
				// holding the sparse bit.
				int count = (int) (virtualWordPos / LARGEST_FILL_LENGTH);
				int fillLength = (int) (virtualWordPos % LARGEST_FILL_LENGTH);
				// Resetting to the header slot makes the first pushBack overwrite buffer[OFFSET]
				// instead of appending after it.
				setCurrentWordPos(LAST_FILL_WORD_POS);
				for (int j = count; j > 0; --j) {
					pushBack(LARGEST_FILL_LENGTH);
				}

				// When the gap is an exact multiple of the maximum, the sparse word is attached to
				// the last full header rather than a header of length 0.
				if (fillLength == 0) {
					buffer[getCurrentWordPos()] |= SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]);
				}
				else {
					pushBack(SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]) | fillLength);
				}
				setCurrentVirtualWordPos(virtualWordPos);
				setLastFillWordPos(getCurrentWordPos());
			}

		} else {
			// Same word as the last one written: the bit is merged into the sparse word or the
			// trailing literal.
			if (virtualWordPos == getCurrentVirtualWordPos()) {
				// When the current word is the header itself, the current virtual word is its
				// sparse word.
				if (currentWordPos == lastFillWordPos) {
					if ((buffer[currentWordPos] & FILL_BIT) != 0) {
						// ones-filled sparse word: the positions are the bits set to 0
						long positionList = getPositionList(buffer[currentWordPos]); // get current positions
						int j = 0;
						for (; j < NB_POSITIONS; j++) {
							if ((positionList & SINGLE_POSITION_MASK) == bitPosition) {
								// remove the position and shift down the following ones
								for (int k = j; k < NB_POSITIONS; k++) {
									buffer[currentWordPos] &= ~POSITIONS_MASKS[k];
								}
								positionList >>>= SHIFT_POSITION;
								buffer[currentWordPos] |= positionList << POSITIONS_SHIFTS[j];
								break;
							} else {
								positionList >>>= SHIFT_POSITION;
							}
						}
						// j == 0 with an empty list means the removed position was the only one,
						// so the sparse word has become all ones.
						if ((buffer[currentWordPos] & MASK_POSITION_LIST) == 0 && j == 0) {
							// the sparse word is now full of ones
							buffer[currentWordPos] &= ~SPARSE_BIT;
							// A fill length at 4_194_303 cannot grow, so the extra ones word
							// starts a new header instead.
							if ((buffer[currentWordPos] & MASK_FILL_LENGTH) == MASK_FILL_LENGTH) {
								// the fill length is at its maximum, so we
								// push a new Fill-Word.
								pushBack(FILL_BIT | INCR_FILL_LENGTH);
								setLastFillWordPos(getCurrentWordPos());
							} else {
								// we stay in the current Fill-Word, we simply
								// increment its fill length
								buffer[currentWordPos] += INCR_FILL_LENGTH;
							}
						}
					} else { // zeros-filled sparse word
						// The position list is rebuilt from the sparse word with the new bit, in
						// increasing order; a free slot is recognized by value 0, which is why
						// position 0 can only ever sit in slot 0.
						final long sparseLiteral = getSparseLiteral(buffer[currentWordPos]) | SINGLE_BIT_LONGS[bitPosition];
						if (Long.bitCount(sparseLiteral) <= NB_POSITIONS) {
							buffer[currentWordPos] = (buffer[currentWordPos] & ~MASK_POSITION_LIST)
									| buildPositionListForZeroFillWord(sparseLiteral);
						} else {
							// no position left: turn the sparse word into a literal
							final long literal = getSparseLiteral(buffer[currentWordPos]);
							// The header becomes a zero-fill of the same length (low 22 bits kept)
							// with one literal; the fill bit, sparse bit and positions are all
							// cleared because the sparse word is now the pushed literal.
							buffer[currentWordPos] = INCR_LITERAL_COUNT + (buffer[currentWordPos] & (INCR_LITERAL_COUNT - 1));
							pushBack(literal | SINGLE_BIT_LONGS[bitPosition]);
						}
					}
				} else {
					buffer[currentWordPos] |= SINGLE_BIT_LONGS[bitPosition];
					// A literal with exactly 61 ones (three zeros) right after a plain ones-fill
					// header can be folded into that header as a sparse word with three zero
					// positions, freeing one buffer word.
					if (currentWordPos - 1 == lastFillWordPos && (buffer[currentWordPos - 1] & FILL_BIT) != 0
							&& (buffer[currentWordPos - 1] & SPARSE_BIT) == 0
							&& Long.bitCount(buffer[currentWordPos]) == WORD_BIT_SIZE - 3) {
						// transfer the literal to the ones-filled Fill-Word as a sparse word
						buffer[currentWordPos - 1] &= ~MASK_LITERAL_COUNT;
						buffer[currentWordPos - 1] |= SPARSE_BIT;
						buffer[currentWordPos - 1] |= buildPositionListForOneFillWord(buffer[currentWordPos]);
						buffer[currentWordPos] = EMPTY;
						// Decrementing buffer[0] directly lowers only the low 32 bits (current
						// word position) as long as it is above zero, leaving the virtual position
						// untouched.
						buffer[CWP_OFFSET] -= 1; // rollback the current word position
					} else if (buffer[currentWordPos] == ONES) {
						// the literal is full of ones: turn it into a Fill-Word
						if (currentWordPos == LAST_FILL_WORD_POS + 2
								&& buffer[LAST_FILL_WORD_POS + 1] == INCR_LITERAL_COUNT) {
							// the first header only holds this literal
							buffer[LAST_FILL_WORD_POS + 1] = FILL_BIT | INCR_FILL_LENGTH;
							buffer[LAST_FILL_WORD_POS + 2] = EMPTY;
							// The literal slot at LAST_FILL_WORD_POS + 2 is dropped, so the
							// current word position goes back to the header word.
							buffer[CWP_OFFSET] -= 1; // rollback the current word position
						} else {
							buffer[lastFillWordPos] -= INCR_LITERAL_COUNT;
							buffer[currentWordPos] = FILL_BIT | INCR_FILL_LENGTH;
							setLastFillWordPos(currentWordPos);
						}
					}
				}

			} else if (virtualWordPos - 1 == getCurrentVirtualWordPos()) {
				// look if we can simply add a Literal-Word to the
				// current Fill Word
				if ((buffer[lastFillWordPos] & MASK_LITERAL_COUNT) == MASK_LITERAL_COUNT) {
					// it is not possible to do this, so we add another Fill
					// Word.
					pushBack(INCR_LITERAL_COUNT);
					setLastFillWordPos(currentWordPos + 1);
				} else {
					buffer[lastFillWordPos] += INCR_LITERAL_COUNT;
				}
				pushBack(SINGLE_BIT_LONGS[bitPosition]);
				setCurrentVirtualWordPos(virtualWordPos);
			} else { // we are too far, we add a new sparse Fill-Word
				// Words strictly between the previous word and the new one are all zero; a
				// zero-word gap still fits in the simple case as a fill of length 0.
				final int fillLength = virtualWordPos - getCurrentVirtualWordPos() - 1;
				if (fillLength <= LARGEST_FILL_LENGTH) { // simple
					pushBack(SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]) | fillLength);
					setLastFillWordPos(currentWordPos + 1);
				} else { // more complex
					int count = (int) (fillLength / LARGEST_FILL_LENGTH);
					final int lastLength = (int) (fillLength % LARGEST_FILL_LENGTH);
					for (int j = count; j > 0; --j) {
						pushBack(LARGEST_FILL_LENGTH);
					}

					if (lastLength == 0) {
						buffer[getCurrentWordPos()] |= SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]);
						setLastFillWordPos(currentWordPos + count);
					}
					else {
						pushBack(SPARSE_BIT | ((long) bitPosition << POSITIONS_SHIFTS[0]) | lastLength);
						setLastFillWordPos(currentWordPos + count + 1);
					}
				}
				setCurrentVirtualWordPos(virtualWordPos);
			}
		}
	}

	/**
	 * Grows the buffer before writing so the new word always has a slot; the position counter is
	 * the low half of buffer[0].
	 */
	private void pushBack(final long word) {
		int nextCurrentWordPos = getCurrentWordPos() + 1;
		if (nextCurrentWordPos >= buffer.length) {
			expandBuffer();
		}
		++buffer[CWP_OFFSET];
		buffer[nextCurrentWordPos] = word;
	}

	/**
	 * Expand the buffer.
	 * 
	 */
	protected void expandBuffer() {
		long[] buffer = this.buffer;
		// Doubling keeps amortized appends constant; a length of 0 would never grow, so buffers
		// must start non-empty.
		this.buffer = Arrays.copyOf(buffer, buffer.length << 1);
	}

	private void pushBack(final long[] data, int start, int length) {
		int currentWordPos = getCurrentWordPos();
		int nextCurrentWordPos = currentWordPos + length;
		if (nextCurrentWordPos >= buffer.length) {
			// Grows by at least the missing words so one copy of length words always fits.
			expandBuffer(nextCurrentWordPos - buffer.length + 1);
		}
		System.arraycopy(data, start, buffer, currentWordPos + 1, length);
		buffer[CWP_OFFSET] += length;
	}

	private void pushBackNot(final long[] data, int start, int length) {
		int currentWordPos = getCurrentWordPos();
		int nextCurrentWordPos = currentWordPos + length;
		if (nextCurrentWordPos >= buffer.length) {
			expandBuffer(nextCurrentWordPos - buffer.length + 1);
		}
		System.arraycopy(data, start, buffer, currentWordPos + 1, length);
		buffer[CWP_OFFSET] += length;

		// negate the copied words
		currentWordPos++;
		// Negation is unrolled by four words, then the remainder is handled one by one.
		while (length >>> 2 > 0) {
			buffer[currentWordPos] = ~buffer[currentWordPos];
			buffer[currentWordPos + 1] = ~buffer[currentWordPos + 1];
			buffer[currentWordPos + 2] = ~buffer[currentWordPos + 2];
			buffer[currentWordPos + 3] = ~buffer[currentWordPos + 3];
			length -= 4;
			currentWordPos += 4;
		}
		for (; length > 0; --length, ++currentWordPos) {
			buffer[currentWordPos] = ~buffer[currentWordPos];
		}
	}

	/**
	 * Expand the buffer.
	 * 
	 */
	protected void expandBuffer(int minimalIncrease) {
		long[] buffer = this.buffer;
		// Grows by the larger of the requested amount and twice the current length.
		int increase = Math.max(minimalIncrease, buffer.length << 1);
		this.buffer = Arrays.copyOf(buffer, buffer.length + increase);
	}

	/**
	 * @param fillWord
	 *            a FillWord
	 * @return the list of positions for a FillWord
	 */
	private static long getPositionList(long fillWord) {
		// Returns the three 6-bit slots packed with slot 0 in the low bits.
		return (fillWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
	}

	/**
	 * Builds the Literal-Word described by the position list of a sparse Fill-Word.
	 * 
	 * @param fillWord
	 * @return the literal word described by the sparse part of the Fill-Word
	 */
	protected static long getSparseLiteral(final long fillWord) {
		long literal = 0;
		long positionList = getPositionList(fillWord);
		if ((fillWord & FILL_BIT) == 0) {
			int position = (int) (positionList & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			positionList >>>= SHIFT_POSITION;

			// Remaining slots equal to zero mean no further positions, since only slot 0 may hold
			// position 0.
			if (positionList == 0) {
				return literal;
			}
			position = (int) (positionList & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			positionList >>>= SHIFT_POSITION;

			if (positionList == 0) {
				return literal;
			}

			position = (int) (positionList & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
		}
		else {
			int position = (int) (positionList & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			positionList >>>= SHIFT_POSITION;

			if (positionList == 0) {
				return ~literal;
			}
			position = (int) (positionList & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			positionList >>>= SHIFT_POSITION;

			if (positionList == 0) {
				return ~literal;
			}

			position = (int) (positionList & SINGLE_POSITION_MASK);
			literal |= SINGLE_BIT_LONGS[position];
			literal = ~literal;
		}
		return literal;
	}

	/**
	 * Build the position list of a zero-filled sparse Fill-Word from the bits set to 1 in the
	 * Literal-Word. At most NB_POSITIONS positions are kept.<br>
	 * /!\ this function returns a positions list shifted.
	 * 
	 * @param literal
	 *            a Literal-Word
	 * @return the position list stored in a long
	 */
	protected static long buildPositionListForZeroFillWord(long literal) {
		long positionList = 0;

		// Only the first three set bits by index are kept; callers check the bit count first.
		for (int position = 0, i = WORD_BIT_SIZE_MINUS_ONE; i >= 0; i--) {
			if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
				positionList <<= SHIFT_POSITION;
				positionList |= i;

				if (++position == NB_POSITIONS) {
					break;
				}
			}
		}
		return positionList << SHIFT_POSITION_LIST;
	}

	/**
	 * Build the position list of a one-filled sparse Fill-Word from the bits set to 0 in the
	 * Literal-Word. At most NB_POSITIONS positions are kept.<br>
	 * /!\ this function returns a positions list shifted.
	 * 
	 * @param literal
	 *            a Literal-Word
	 * @return the position list stored in a long
	 */
	protected static long buildPositionListForOneFillWord(long literal) {
		long positionList = 0;

		for (int position = 0, i = WORD_BIT_SIZE_MINUS_ONE; i >= 0; i--) {
			if ((literal & SINGLE_BIT_LONGS[i]) == 0) {
				positionList <<= SHIFT_POSITION;
				positionList |= i;

				if (++position == NB_POSITIONS) {
					break;
				}
			}
		}
		return positionList << SHIFT_POSITION_LIST;
	}

	/**
	 * Returns a debug representation of the header and of the first words of the bitmap.
	 */
	@Override
	public String toString() {
		final StringBuffer strBuf = new StringBuffer();
		final int currentWordPos = getCurrentWordPos();
		strBuf.append("---------------\n");
		strBuf.append("currentWordPos = " + currentWordPos + "\n");
		strBuf.append("currentVirtualWordPos = " + getCurrentVirtualWordPos() + "\n");
		strBuf.append("lastFillWordPos = " + getLastFillWordPos() + "\n");
		if (isEmpty()) {
			strBuf.append("Empty");
			return strBuf.toString();
		}
		int literalCount = 0;
		// The debug output stops after buffer index 50 and skips each header plus its literals.
		for (int i = LAST_FILL_WORD_POS + 1; i <= Math.min(currentWordPos, 50); i += literalCount + 1) {
			strBuf.append("[");
			if ((buffer[i] & FILL_BIT) == 0) {
				strBuf.append("0");
			} else {
				strBuf.append("1");
			}
			if ((buffer[i] & SPARSE_BIT) == 0) {
				strBuf.append("0; ## ## ##");
			} else {
				strBuf.append("1; (");
				final long positionList = getPositionList(buffer[i]);
				// Slots 2 and 1 print "_" when zero, as they are then unused.
				for (int j = NB_POSITIONS - 1; j > 0; j--) {
					final int position = (int) ((positionList >>> j * SHIFT_POSITION) & SINGLE_POSITION_MASK);
					if (position == 0) {
						strBuf.append("_ ");
					} else {
						strBuf.append(position + " ");
					}
				}
				strBuf.append(positionList & SINGLE_POSITION_MASK);
				strBuf.append(")");
			}
			strBuf.append("; ");
			literalCount = (int) ((buffer[i] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
			strBuf.append(literalCount);
			strBuf.append("; ");
			strBuf.append(buffer[i] & MASK_FILL_LENGTH);
			strBuf.append("],\n");
			for (int j = 0; j < Math.min(literalCount, 10); j++) {
				strBuf.append("0x" + Long.toHexString(buffer[i + j + 1]) + ", \n");
			}
			if (literalCount > 10) {
				strBuf.append("...\n");
			}
		}
		// Over 20 words the output is marked as truncated; otherwise the trailing ",\n" is
		// removed.
		if (currentWordPos > 20) {
			strBuf.append("[...]\n");
		} else if (LAST_FILL_WORD_POS + 1 < currentWordPos) {
			strBuf.setLength(strBuf.length() - 2);
		}
		return strBuf.toString();
	}

	/**
	 * Method counts the number of bits set to 1 in the QFSBitmap.
	 */
	@Override
	public int cardinality() {
		if (isEmpty()) {
			return 0;
		}
		int counter = 0;
		// Runs are visited through QFSRun; sparse words are counted from the number of used slots.
		for (QFSRun run = getRunIterator(); run.hasMoreWords; run.safeNextRun()) {
			if ((run.isFill) && (run.fillBit)) {
				counter += run.fillLength * WORD_BIT_SIZE;
				if (run.isSparse) {
					// For a ones fill, each used position is a cleared bit: one slot gives 63, two
					// give 62, three give 61.
					for (int i = 2; i >= 0; --i) {
						if (i == 0) {
							counter += WORD_BIT_SIZE - 1;
						} else if ((run.currentWord & POSITIONS_MASKS[i]) != 0) {
							counter += WORD_BIT_SIZE - 1 - i;
							break;
						}
					}
				}
			} else if (run.isSparse) {
				// For a zero fill, the count of used slots is the count of set bits.
				for (int i = 2; i >= 0; --i) {
					if (i == 0) {
						++counter;
					} else if ((run.currentWord & POSITIONS_MASKS[i]) != 0) {
						counter += i + 1;
						break;
					}
				}
			}
			if (run.literalCount > 0) {
				int nextLiteral = run.nextLiteral;
				for (long literalCount = run.literalCount; literalCount > 0; --literalCount, ++nextLiteral) {
					long word = buffer[nextLiteral];
					// Counts the bits of each literal one by one over all 64 positions.
					for (int i = WORD_BIT_SIZE; i > 0; --i, word >>>= 1) {
						counter += word & 1;
					}
				}
			}
		}
		return counter;
	}

	/**
	 * Applies the procedure to each bit set to 1, in increasing order, until the procedure
	 * returns false.
	 * 
	 * @param procedure
	 */
	@Override
	public void forEachBit(IMatchProcedure procedure) {
		if (isEmpty()) {
			return;
		}
		long pos = 0;
		QFSRun run = getRunIterator();
		while (true) {
			if (run.isFill) {
				if (run.fillBit) {
					// Every bit of a ones fill is reported; pos is a long bit position.
					long end = run.fillLength * WORD_BIT_SIZE;
					for (long i = 0; i < end; ++i, ++pos) {
						if (!procedure.match(pos)) {
							return;
						}
					}
					if (run.isSparse) {
						final long literal = run.getSparseLiteral();
						// Unrolled by eight over the 64 bits of the sparse literal; j indexes from
						// the most significant bit.
						for (int j = 0; j < WORD_BIT_SIZE; j += 8) { // unrolled by 8
							if ((SINGLE_BIT_LONGS[j] & literal) != 0) {
								if (!procedure.match(pos + j)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 1] & literal) != 0) {
								if (!procedure.match(pos + j + 1)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 2] & literal) != 0) {
								if (!procedure.match(pos + j + 2)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 3] & literal) != 0) {
								if (!procedure.match(pos + j + 3)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 4] & literal) != 0) {
								if (!procedure.match(pos + j + 4)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 5] & literal) != 0) {
								if (!procedure.match(pos + j + 5)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 6] & literal) != 0) {
								if (!procedure.match(pos + j + 6)) {
									return;
								}
							}
							if ((SINGLE_BIT_LONGS[j + 7] & literal) != 0) {
								if (!procedure.match(pos + j + 7)) {
									return;
								}
							}
						}
						pos += WORD_BIT_SIZE;
					}
				} else {
					// A zero fill is skipped; only its sparse positions are reported.
					pos += run.fillLength * WORD_BIT_SIZE;
					if (run.isSparse) {
						long positionList = getPositionList(run.currentWord);
						int position = (int) (positionList & SINGLE_POSITION_MASK);
						if (!procedure.match(pos + position)) {
							return;
						}
						positionList >>>= SHIFT_POSITION;
						if (positionList != 0) {
							position = (int) (positionList & SINGLE_POSITION_MASK);
							if (!procedure.match(pos + position)) {
								return;
							}
							positionList >>>= SHIFT_POSITION;
							if (positionList != 0) {
								position = (int) (positionList & SINGLE_POSITION_MASK);
								if (!procedure.match(pos + position)) {
									return;
								}
							}
						}
						pos += WORD_BIT_SIZE;
					}
				}
			}
			if (run.literalCount > 0) {
				int nextLiteral = run.nextLiteral;
				for (int i = run.literalCount - 1; i >= 0; --i) {
					long literal = buffer[nextLiteral++];
					for (int j = 0; j < WORD_BIT_SIZE; j += 8) { // unrolled by 8
						if ((SINGLE_BIT_LONGS[j] & literal) != 0) {
							if (!procedure.match(pos + j)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 1] & literal) != 0) {
							if (!procedure.match(pos + j + 1)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 2] & literal) != 0) {
							if (!procedure.match(pos + j + 2)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 3] & literal) != 0) {
							if (!procedure.match(pos + j + 3)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 4] & literal) != 0) {
							if (!procedure.match(pos + j + 4)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 5] & literal) != 0) {
							if (!procedure.match(pos + j + 5)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 6] & literal) != 0) {
							if (!procedure.match(pos + j + 6)) {
								return;
							}
						}
						if ((SINGLE_BIT_LONGS[j + 7] & literal) != 0) {
							if (!procedure.match(pos + j + 7)) {
								return;
							}
						}
					}
					pos += WORD_BIT_SIZE;
				}
			}
			// hasNextRun is checked before nextRun so the last run is not advanced past.
			if (!run.hasNextRun()) {
				return;
			}
			run.nextRun();
		}
	}

	/**
	 * Method check if position i is set to 1.
	 * 
	 */
	@Override
	public boolean get(long i) {
		if (isEmpty() || i < 0) {
			return false;
		}
		for (QFSRun run = getRunIterator(); run.hasMoreWords; run.safeNextRun()) {
			// i is consumed run by run: first the fill, then the sparse word, then the literals.
			if (i < run.fillLength * WORD_BIT_SIZE) {
				return run.fillBit;
			}
			i -= run.fillLength * WORD_BIT_SIZE;
			if (run.isSparse) {
				if (i < WORD_BIT_SIZE) {
					return (run.getSparseLiteral() & SINGLE_BIT_LONGS[(int) i]) != 0;
				}
				i -= WORD_BIT_SIZE;
			}
			if (i < run.literalCount * WORD_BIT_SIZE) {
				int literal = (int) (i >>> LG_WORD_BIT_SIZE);
				int bit = (int) (i & WORD_BIT_SIZE_MINUS_ONE);
				return (buffer[run.nextLiteral + literal] & SINGLE_BIT_LONGS[bit]) != 0;
			} else {
				i -= run.literalCount * WORD_BIT_SIZE;
			}
		}
		return false;
	}

	/**
	 * Returns the positions of the bits set to 1, in increasing order.
	 * 
	 * @return the positions of the bits set to 1
	 */
	@Override
	public Vector<Long> getPositions() {
		if (isEmpty()) {
			return new Vector<>();
		}
		final Vector<Long> v = new Vector<>();
		QFSRun run = getRunIterator();
		long position = 0;
		while (true) {
			if (run.isFill) {
				if (run.fillBit) {
					// Adds all 64 positions of each word of a ones fill; this can produce very
					// large vectors.
					for (int i = 0; i < run.fillLength; i++) {
						for (int j = 0; j < WORD_BIT_SIZE; ++j, ++position) {
							v.add(position);
						}
					}
				} else {
					position += WORD_BIT_SIZE * run.fillLength;
				}
				if (run.isSparse) {
					if (run.fillBit) {
						final long literal = run.getSparseLiteral();
						for (int i = 0; i < WORD_BIT_SIZE; ++i) {
							if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
								v.add(position + i);
							}
						}
					} else { // not a fill of 1
						long positionList = getPositionList(run.currentWord);
						v.add((positionList & SINGLE_POSITION_MASK) + position);
						positionList >>>= SHIFT_POSITION;
						// Slots 1 and 2 are read only while non-zero, as zero marks an unused
						// slot.
						for (int i = 1; (i < NB_POSITIONS) && ((positionList & SINGLE_POSITION_MASK) != 0); positionList >>>= SHIFT_POSITION, ++i) {
							v.add((positionList & SINGLE_POSITION_MASK) + position);
						}
					}
					position += WORD_BIT_SIZE;
				}
			}
			int nextLiteral = run.nextLiteral;
			for (int i = 0; i < run.literalCount; ++i) {
				for (int j = 0; j < WORD_BIT_SIZE; ++j, ++position) {
					if ((buffer[nextLiteral] & SINGLE_BIT_LONGS[j]) != 0) {
						v.add(position);
					}
				}
				++nextLiteral;
			}
			if (!run.hasNextRun()) {
				return v;
			}
			run.nextRun();
		}
	}

	/**
	 * Method executes a logic NOT operation on the QFSBitmap.
	 * 
	 * @param sizeInBits
	 *            length of the QFSBitmap in bits
	 */
	@Override
	public void not(long sizeInBits) {
		if (sizeInBits == 0) {
			init(buffer);
			return;
		}
		// word is the index of the last word within sizeInBits and index the last bit in it; e.g.
		// sizeInBits 130 gives word 2, index 1.
		int word = (int) (((sizeInBits - 1) >>> LG_WORD_BIT_SIZE));
		int index = (int) ((sizeInBits - 1) & WORD_BIT_SIZE_MINUS_ONE);
		if (isEmpty()) {
			final QFSBitmapBuilder builder = getBuilder();
			builder.appendOneFillWord(word);
			// Keeps only the bits 0..index of the last word; with index 1 the literal has its two
			// most significant bits set.
			builder.appendLiteral(ONES << (WORD_BIT_SIZE - 1 - index));
			builder.finish();
			return;
		}

		QFSRun run = getRunIterator();
		int wordsAdded = 0;
		int previousLastFillWordPos = run.pos;
		for (;; run.nextRun()) {
			// Whole runs before the last word are negated in place by flipping the fill bit and
			// inverting the literals.
			if (wordsAdded + run.runSize <= word) {
				if (run.isFill) {
					buffer[run.pos] ^= FILL_BIT;
				}
				int nextLiteral = run.nextLiteral;
				for (int i = 0; i < run.literalCount; ++i, ++nextLiteral) {
					buffer[nextLiteral] = ~buffer[nextLiteral];
				}
				wordsAdded += run.runSize;
				previousLastFillWordPos = run.pos;
				if (!run.hasNextRun()) {
					// The bitmap ends before sizeInBits: the tail is completed with ones after the
					// negated runs.
					final QFSBitmapBuilder builder = getBuilderForNot(run.pos, wordsAdded - 1);
					// the bitmap is shorter than sizeInBits: complete with ones
					builder.appendOneFillWord((word - wordsAdded));
					builder.appendLiteral(ONES << WORD_BIT_SIZE - 1 - index);
					builder.finish();
					return;
				}
			} else { // the last word is in this run
				// The last word falls inside the fill: the run is rebuilt with the fill inverted
				// and a truncated last word.
				if (run.fillLength + wordsAdded > word) { // the last word is in the fill
					final int fillLength = word - wordsAdded;
					long literal = run.fillBit ? EMPTY : (ONES << WORD_BIT_SIZE - 1 - index);
					QFSBitmapBuilder builder;
					// The first run has no previous header to continue, so the bitmap is
					// restarted.
					if (run.pos == LAST_FILL_WORD_POS + 1) {
						builder = getBuilder(); // init the bitmap
					} else {
						builder = getBuilderForNot(previousLastFillWordPos, wordsAdded - 1);
					}
					builder.appendFillWord(fillLength, !run.fillBit);
					builder.appendLiteral(literal);
					builder.finish();
					return;
				}
				// take care of the current word if needed
				if (run.isFill) {
					// The last word is the sparse word itself, so it is negated and masked to
					// index bits.
					if (run.isSparse && (run.fillLength + 1 + wordsAdded > word)) { // the last word is the sparse word
						QFSBitmapBuilder builder;
						if (run.pos == LAST_FILL_WORD_POS + 1) {
							builder = getBuilder(); // init the bitmap
						} else {
							builder = getBuilderForNot(previousLastFillWordPos, wordsAdded - 1);
						}
						builder.appendFillWord(run.fillLength, !run.fillBit);
						long sparse = run.getSparseLiteral();
						long mask = ONES << (WORD_BIT_SIZE - 1 - index);
						sparse = (~sparse) & mask;
						builder.appendLiteral(sparse);
						builder.finish();
						return;
					}
					buffer[run.pos] ^= FILL_BIT;
					wordsAdded += run.fillLength;
					if (run.isSparse) {
						++wordsAdded;
					}

				}
				// we go to the literals
				int nextLiteral = run.nextLiteral;
				// Literals before the last word are negated whole; the last one is negated and
				// masked.
				int counter = word - wordsAdded;
				for (int i = 0; i < counter; ++i, ++nextLiteral) {
					buffer[nextLiteral] = ~buffer[nextLiteral];
				}

				long mask = ONES << (WORD_BIT_SIZE - 1 - index);
				long literal = ~buffer[nextLiteral] & mask;

				// No literal is left before the last word in a pure literal run.
				if ((counter <= 0) && (run.isFill == false)) {
					if (literal != EMPTY) {
						QFSBitmapBuilder builder;
						if ((run.pos == LAST_FILL_WORD_POS + 1) && (wordsAdded == 0)) {
							builder = getBuilder(); // init the bitmap
						} else if (run.pos == LAST_FILL_WORD_POS + 1) {
							// we need to reset the literal count
							buffer[LAST_FILL_WORD_POS + 1] &= ~MASK_LITERAL_COUNT;
							builder = getBuilderForNot(LAST_FILL_WORD_POS + 1, wordsAdded - 1);
						} else {
							builder = getBuilderForNot(previousLastFillWordPos, wordsAdded - 1);
						}
						builder.appendLiteral(literal);
						builder.finish();
						return;
					}
					// All words are zero in the first run: the bitmap becomes empty.
					if (run.pos == LAST_FILL_WORD_POS + 1) {
						init(buffer);
						return;
					} else { // go back to the previous run
						// Drops the current run and ends the bitmap after the previous run's
						// literals.
						run.literalCount = run.pos - previousLastFillWordPos - 1;
						run.pos = previousLastFillWordPos;
					}
				} else {
					if (literal == EMPTY) {
						wordsAdded += counter;
						run.literalCount = counter;
					} else {
						buffer[nextLiteral] = literal;
						wordsAdded += counter + 1;
						run.literalCount = counter + 1;
					}
					// The literal count field is rewritten after clearing it so a smaller count
					// replaces the old one.
					buffer[run.pos] &= ~MASK_LITERAL_COUNT; // make sure to clean off the high bits of the literal count
					buffer[run.pos] |= ((long) (run.literalCount)) << SHIFT_LITERAL_COUNT;
				}
				// The header positions are set last since the state fields above were computed
				// from the old ones.
				setCurrentWordPos(run.pos + run.literalCount);
				setCurrentVirtualWordPos(wordsAdded - 1);
				setLastFillWordPos(previousLastFillWordPos);
				return;
			}
		}
	}

	/**
	 * Method returns a new QFSBitmap where all bits are set to 1.
	 * 
	 * @param sizeInBits
	 *            size of the returned bitmap
	 */
	public static QFSBitmap ones(int sizeInBits) {
		QFSBitmap result = new QFSBitmap();
		// Whole words become one fill; the remaining bits go into a literal with its first bits
		// set, e.g. 70 bits give a fill of 1 and a literal of 6 bits.
		int fillLength =  (sizeInBits >>> LG_WORD_BIT_SIZE);
		int bitCountInLiteral = (sizeInBits & WORD_BIT_SIZE_MINUS_ONE);
		QFSBitmapBuilder builder = result.getBuilder();
		if (fillLength > 0) {
			builder.appendOneFillWord(fillLength);
		}
		if (bitCountInLiteral > EMPTY) {
			long literal = EMPTY;
			for (int i = 0; i < bitCountInLiteral; ++i) {
				literal |= SINGLE_BIT_LONGS[i];
			}
			builder.appendLiteral(literal);
		}
		builder.finish();
		return result;
	}

	/**
	 * Writes the intersection of the current QFSBitmap with the operand into result.
	 * 
	 * @param operand
	 *            the other bitmap
	 * @param result
	 *            the bitmap receiving the result
	 */
	@Override
	public void and(IBitmap operand, IBitmap result) {
		assert this != result;
		assert operand != result;
		and(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	/**
	 * Returns the intersection of the current QFSBitmap with a given parameter.
	 * 
	 * @param other
	 *            the other bitmap
	 */
	@Override
	public QFSBitmap and(IBitmap other) {
		// The result starts with the smaller word count plus one words; the builders grow it as
		// needed.
		QFSBitmap result = new QFSBitmap(Math.min(getCurrentWordPos(), ((QFSBitmap) other).getCurrentWordPos()) + 1);
		and(this, (QFSBitmap) other, result);
		return result;
	}

	/**
	 * Writes the union of the current QFSBitmap with the operand into result.
	 * 
	 * @param operand
	 *            the other bitmap
	 * @param result
	 *            the bitmap receiving the result
	 */
	@Override
	public void or(IBitmap operand, IBitmap result) {
		assert this != result;
		assert operand != result;
		or(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	/**
	 * Returns the union of the current QFSBitmap with a given parameter.
	 * 
	 * @param other
	 *            the other bitmap
	 */
	@Override
	public QFSBitmap or(IBitmap other) {
		QFSBitmap result = new QFSBitmap(Math.max(buffer.length, ((QFSBitmap) other).buffer.length));
		or(this, (QFSBitmap) other, result);
		return result;
	}

	/**
	 * Writes the exclusive or of the current QFSBitmap with the operand into result.
	 * 
	 * @param operand
	 *            the other bitmap
	 * @param result
	 *            the bitmap receiving the result
	 */
	@Override
	public void xor(IBitmap operand, IBitmap result) {
		assert this != result;
		assert operand != result;
		xor(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	/**
	 * Returns the exclusive or of the current QFSBitmap with a given parameter.
	 * 
	 * @param other
	 *            the other bitmap
	 */
	@Override
	public QFSBitmap xor(IBitmap other) {
		QFSBitmap result = new QFSBitmap(Math.min(buffer.length, ((QFSBitmap) other).buffer.length));
		xor(this, (QFSBitmap) other, result);
		return result;
	}

	/**
	 * Writes into result the current bitmap with the bits set in the operand set to 0.
	 * 
	 * @param operand
	 *            the other bitmap
	 * @param result
	 *            the bitmap receiving the result
	 */
	@Override
	public void andNot(IBitmap operand, IBitmap result) {
		assert this != result;
		assert operand != result;
		andNot(this, (QFSBitmap) operand, (QFSBitmap) result);
	}

	/**
	 * Returns a bitmap similar to the current bitmap but with bits at 1 at the same position than
	 * the "other" bitmap are set to 0.
	 * 
	 * @param other
	 *            the other bitmap
	 */
	@Override
	public QFSBitmap andNot(IBitmap other) {
		QFSBitmap result = new QFSBitmap(getCurrentWordPos() + 1);
		andNot(this, (QFSBitmap) other, result);
		return result;
	}

	/**
	 * Returns the overall size of the bitmap.
	 * 
	 */
	@Override
	public int sizeInBytes() {
		// Adds 48 bytes to the buffer size as the object overhead.
		return 48 + dataSizeInBytes();
	}

	/**
	 * Returns the size of the buffer of the bitmap.
	 * 
	 */
	@Override
	public int dataSizeInBytes() {
		return buffer.length * 8;
	}

	/**
	 * Get an iterator over the (sorted) positions of the true values. The iterator does not
	 * support removal.
	 * 
	 * @return positions iterator; hasNext() must be called before calling next(). The iterator
	 *         is not thread-safe.
	 */
	@Override
	public Iterator<Long> iterator() {
		if (isEmpty()) {
			// return an iterator that always returns "false" on hasNext()
			return new Iterator<Long>() {
				@Override
				public boolean hasNext() {
					return false;
				}

				/**
				 * throws unsupported operation
				 * 
				 */
				@Override
				public Long next() {
					throw new UnsupportedOperationException("Iterator is already at the end.");
				}

				/**
				 * Unsupported operation.
				 * 
				 */
				@Override
				public void remove() {
					throw new UnsupportedOperationException("Removal operation not implemented.");
				}
			};
		}
		final QFSRun run = getRunIterator();
		return new Iterator<Long>() {
			private long pos = 0;

			private LinkedList<Long> list = new LinkedList<>();

			@Override
			public boolean hasNext() {
				return !list.isEmpty() || fillList();
			}

			@Override
			public Long next() {
				return list.pop();
			}

			// Fills the list one word at a time; a ones fill is consumed a word at a time so each
			// call adds at most 64 positions.
			private boolean fillList() {
				while (run.hasMoreWords) {
					if (run.fillLength > 0) {
						if (run.fillBit) {
							for (int i = 0; i < WORD_BIT_SIZE; ++i) {
								list.add(pos + i);
							}

							pos += WORD_BIT_SIZE;
							run.discardOne();
							return true;
						}
						pos += WORD_BIT_SIZE * run.fillLength;
						// A zero fill is skipped as a whole; the loop continues while fill
						// remains.
						run.discardFill();
						if (run.fillLength > 0) {
							continue;
						}
					}
					if (run.isSparse) {
						if (run.fillBit) {
							final long literal = run.getSparseLiteral();
							for (int i = 0; i < WORD_BIT_SIZE; ++i) {
								if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
									list.add(pos + i);
								}
							}
						} else {
							// Slots after slot 0 are read while the remaining list is non-zero.
							long pList = (run.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
							int position = (int) (pList & SINGLE_POSITION_MASK);
							list.add(pos + position);
							pList >>>= SHIFT_POSITION;
							if (pList == 0) {
								pos += WORD_BIT_SIZE;
								run.discardFillAndSparse();
								return true;
							}
							position = (int) (pList & SINGLE_POSITION_MASK);
							list.add(pos + position);
							pList >>>= SHIFT_POSITION;
							if (pList == 0) {
								pos += WORD_BIT_SIZE;
								run.discardFillAndSparse();
								return true;
							}
							position = (int) (pList & SINGLE_POSITION_MASK);
							list.add(pos + position);
							pList >>>= SHIFT_POSITION;
							if (pList == 0) {
								pos += WORD_BIT_SIZE;
								run.discardFillAndSparse();
								return true;
							}
							position = (int) (pList & SINGLE_POSITION_MASK);
							list.add(pos + position);
						}
						pos += WORD_BIT_SIZE;
						run.discardFillAndSparse();
						return true;
					}
					if (run.literalCount > 0) {
						long literal = run.buffer[run.nextLiteral];
						for (int i = 0; i < 64; ++i) {
							if ((literal & SINGLE_BIT_LONGS[i]) != 0) {
								list.add(pos + i);
							}
						}
						pos += WORD_BIT_SIZE;
						run.discardOne();
						return true;
					}
				}
				return false;
			}

			/**
			 * Unsupported operation.
			 * 
			 */
			@Override
			public void remove() {
				throw new UnsupportedOperationException("Removal operation not implemented.");
			}
		};
	}

	/**
	 * AND two bitmaps.
	 * 
	 * @param bitmap1
	 * @param bitmap2
	 * @param result
	 */
	private static void and(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		QFSRun run_1 = bitmap1.getRunIterator();
		QFSRun run_2 = bitmap2.getRunIterator();
		final long[] buffer1 = run_1.buffer;
		final long[] buffer2 = run_2.buffer;
		// run1 is the run with the longer fill, so fill-driven cases are handled once for either
		// operand.
		QFSRun run1; // run1 has the longest fill
		QFSRun run2;
		final QFSBitmapAndBuilder builder = result.getAndBuilder();
		while (run_1.hasMoreWords && run_2.hasMoreWords) {
			if (run_1.fillLength > run_2.fillLength) {
				run1 = run_1;
				run2 = run_2;
			} else {
				run1 = run_2;
				run2 = run_1;
			}

			// Neither run has fill: the sparse words are combined first, then the literal streams.
			if (run1.fillLength == 0) {
				if (run_1.isSparse || run_2.isSparse) {
					builder.appendLiteralForAnd(run_1.getWord() & run_2.getWord());
				}
				if (run_1.isFill || run_2.isFill) {
					continue;
				}
				// both are literal streams
				int nextLiteral1 = run_1.nextLiteral;
				int nextLiteral2 = run_2.nextLiteral;
				if (run_1.literalCount < run_2.literalCount) {
					int literalCount = run_1.literalCount;
					// Literals are ANDed eight at a time, then the remainder; the shorter stream
					// decides the count.
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1] & buffer2[nextLiteral2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 1] & buffer2[nextLiteral2 + 1]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 2] & buffer2[nextLiteral2 + 2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 3] & buffer2[nextLiteral2 + 3]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 4] & buffer2[nextLiteral2 + 4]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 5] & buffer2[nextLiteral2 + 5]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 6] & buffer2[nextLiteral2 + 6]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 7] & buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}
					for (; literalCount != 0; --literalCount) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1++] & buffer2[nextLiteral2++]);
					}
					run_2.discard(run_1.literalCount);
					run_1.safeNextRun();
				} else {
					int literalCount = run_2.literalCount;
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1] & buffer2[nextLiteral2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 1] & buffer2[nextLiteral2 + 1]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 2] & buffer2[nextLiteral2 + 2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 3] & buffer2[nextLiteral2 + 3]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 4] & buffer2[nextLiteral2 + 4]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 5] & buffer2[nextLiteral2 + 5]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 6] & buffer2[nextLiteral2 + 6]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 7] & buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}
					for (; literalCount != 0; --literalCount) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1++] & buffer2[nextLiteral2++]);
					}
					run_1.discard(run_2.literalCount);
					run_2.safeNextRun();
				}
			} else if (!run1.fillBit) {
				// a fill of zeroes gives zeroes
				builder.appendZeroFillWord(run1.fillLength);
				if (!run1.hasMoreWordAfterFill()) {
					break;
				}
				run2.discard(run1.fillLength);
				run1.discardFill();
			} else { // we have a fill of ones
				// A ones fill copies the other run's words as they are, up to the fill length.
				run1.discard(builder.appendRuns(run2, run1.fillLength));
				if (!run2.hasMoreWords) {
					break;
				}
				if (run2.isFill) {
					if (run2.fillLength >= run1.fillLength) {
						if (run2.fillLength > run1.fillLength) {
							continue;
						}
						// fill lengths of both are equal
						builder.appendFillWord(run2.fillLength, run2.fillBit);
						run1.discardFill();
						run2.discardFill();
						builder.appendLiteralForAnd(run1.getWord() & run2.getWord()); // take care of the current word
						continue;
					}
					// The other fill is shorter: its words are copied and the ones fill is
					// shortened by that amount.
					run1.discard(builder.appendSparseFillWord(run2));
					run2.discardFillAndSparse();
					if (run1.fillLength == 0 || !run1.fillBit) {
						continue;
					}
				}
				if (!run2.isFill && run2.literalCount > 0) {
					// Literals under the ones fill are copied unchanged.
					builder.appendStreamOfTrueLiterals(run2.buffer, run2.nextLiteral, run1.fillLength);
					run2.discard(run1.fillLength);
					if (run1.isSparse && run2.hasMoreWords) {
						builder.appendLiteralForAnd(run1.getSparseLiteral() & run2.getWord());
						run1.discardFillAndSparse();
					} else {
						run1.discardFill();
					}
				}
			}
		}
		builder.finish();
	}

	/**
	 * OR two bitmaps.
	 * 
	 * @param bitmap1
	 * @param bitmap2
	 * @param result
	 */
	private static void or(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run_1 = bitmap1.getRunIterator();
		final QFSRun run_2 = bitmap2.getRunIterator();
		QFSRun run1; // run1 has the longest fill
		QFSRun run2;
		final QFSBitmapBuilder builder = result.getBuilder();
		while (run_1.hasMoreWords && run_2.hasMoreWords) {
			if (run_1.fillLength > run_2.fillLength) {
				run1 = run_1;
				run2 = run_2;
			} else {
				run1 = run_2;
				run2 = run_1;
			}

			// A zero fill keeps the other run's words as they are in an OR.
			if ((run1.fillLength > 0) && (!run1.fillBit)) { // we have a fill of zeroes
				run1.discard(builder.appendRuns(run2, run1.fillLength));
				if (!run2.hasMoreWords) {
					break;
				}
				if (run2.isFill) {
					if (run2.fillLength >= run1.fillLength) {
						if (run2.fillLength > run1.fillLength) {
							continue;
						}
						// fill lengths of both are equal
						builder.appendFillWord(run2.fillLength, run2.fillBit);
						run1.discardFill();
						run2.discardFill();
						builder.appendLiteral(run1.getWord() | run2.getWord()); // take care of the current word
						continue;
					}
					run1.discard(builder.appendSparseFillWord(run2));
					run2.discardFillAndSparse();
					if ((run1.fillLength == 0) || (!run1.fillBit)) {
						continue;
					}
				}
				if (!run2.isFill && run2.literalCount > 0) {
					builder.appendStreamOfTrueLiterals(run2.buffer, run2.nextLiteral, run1.fillLength);
					run2.discard(run1.fillLength);
					if (run1.isSparse && run2.hasMoreWords) {
						builder.appendLiteral(run1.getSparseLiteral() | run2.getWord());
						run1.discardFillAndSparse();
					} else {
						run1.discardFill();
					}
				}
			} else if (run1.fillLength <= 0) {
				if (run_1.isSparse || run_2.isSparse) {
					builder.appendLiteral(run_1.getWord() | run_2.getWord());
					if (run_1.isFill || run_2.isFill) {
						continue;
					}
				}
				// they are both literal streams
				if (run_1.literalCount < run_2.literalCount) {
					// we advance the run with the smallest number of literals
					builder.appendOrOfLiteralStreams(run_1.buffer, run_1.nextLiteral, run_2.buffer, run_2.nextLiteral, run_1.literalCount);
					run_2.discard(run_1.literalCount);
					run_1.safeNextRun();
				} else {
					builder.appendOrOfLiteralStreams(run_1.buffer, run_1.nextLiteral, run_2.buffer, run_2.nextLiteral, run_2.literalCount);
					run_1.discard(run_2.literalCount);
					run_2.safeNextRun();
				}
			} else { // we have a fill of ones
				// A ones fill gives ones whatever the other run holds; both runs are advanced by
				// its length.
				builder.appendOneFillWord(run1.fillLength);
				run2.discard(run1.fillLength);
				run1.discard(run1.fillLength);
				if (!run1.hasMoreWords) {
					break;
				}
				if ((run2.fillLength > 0) && (run2.fillBit)) {
					builder.appendOneFillWord(run2.fillLength);
					run1.discard(run2.fillLength);
					run2.discard(run2.fillLength);
					continue;
				}
				if (run1.isSparse) {
					builder.appendLiteral(run1.getWord() | run2.getWord());
				}
			}
		}
		// After one bitmap ends, the rest of the other is copied unchanged.
		if (run_1.hasMoreWords) {
			append(bitmap1, run_1, builder);
		} else if (run_2.hasMoreWords) {
			append(bitmap2, run_2, builder);
		}
		builder.finish();
	}

	/**
	 * Protected function to append the rest of the run stored in run.
	 * 
	 * @param bitmap
	 * @param run
	 * @param builder
	 */
	protected static void append(final QFSBitmap bitmap, QFSRun run, QFSBitmapBuilder builder) {
		if (run.isFill) {
			builder.appendSparseFillWord(run);
		}
		if (run.literalCount > 0) {
			builder.appendStreamOfTrueLiterals(run.buffer, run.nextLiteral, run.literalCount);
		}
		run.safeNextRun();
		if (!run.hasMoreWords) {
			return;
		}
		int start = run.pos;
		final int lastFillWordPos = bitmap.getLastFillWordPos();
		// count covers every word from the current run to the end: the last header and its
		// literals.
		int count = (lastFillWordPos - start + 1) + (int) ((bitmap.buffer[lastFillWordPos] & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
		builder.apppendStreamOfWords(run.buffer, start, count, lastFillWordPos);
		int virtualWordsAdded = 0;
		do {
			virtualWordsAdded += run.runSize;
			run.safeNextRun();
		} while (run.hasMoreWords);
		// Virtual words of the copied runs are added here since apppendStreamOfWords does not
		// count them.
		builder.wordsAdded += virtualWordsAdded;
	}

	/**
	 * XOR two bitmaps.
	 * 
	 * @param bitmap1
	 * @param bitmap2
	 * @param result
	 */
	private static void xor(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run_1 = bitmap1.getRunIterator();
		final QFSRun run_2 = bitmap2.getRunIterator();
		final long[] buffer1 = run_1.buffer;
		final long[] buffer2 = run_2.buffer;
		QFSRun run1; // run1 has the longest fill
		QFSRun run2;
		QFSBitmapBuilder builder = result.getBuilder();
		while (run_1.hasMoreWords && run_2.hasMoreWords) {
			if (run_1.fillLength > run_2.fillLength) {
				run1 = run_1;
				run2 = run_2;
			} else {
				run1 = run_2;
				run2 = run_1;
			}
			if ((run1.fillLength > 0) && (!run1.fillBit)) { // we have a fill of zeroes
				// Under a zero fill XOR copies the other run; under a ones fill it copies the
				// other run negated.
				do {
					if (run2.isFill) {
						if (run2.fillLength >= run1.fillLength) {
							if (run2.fillLength > run1.fillLength) {
								if (run2.fillBit) {
									run2.discard(builder.appendNotSparseFillWord(run1));
								} else {
									run2.discard(builder.appendSparseFillWord(run1));
								}
								run1.discardFillAndSparse();
								break;
							}
							builder.appendFillWord(run1.fillLength, run2.fillBit);
							run1.discardFill();
							run2.discardFill();
							builder.appendLiteral(run1.getWord() ^ run2.getWord()); // take care of the current word
							break;
						}
						run1.discard(builder.appendSparseFillWord(run2));
						run2.discardFillAndSparse();
						// The non-short-circuit | is used on two booleans; both sides are
						// evaluated.
						if ((run1.fillLength == 0) | (run1.fillBit)) {
							break;
						}
					}
					if (!run2.isFill && run2.literalCount > 0) {
						if (run2.literalCount >= run1.fillLength) {
							builder.appendStreamOfTrueLiterals(run2.buffer, run2.nextLiteral, run1.fillLength);
							run2.discard(run1.fillLength);
							if (run1.isSparse && run2.hasMoreWords) {
								builder.appendLiteral(run1.getSparseLiteral() ^ run2.getWord());
								run1.discardFillAndSparse();
								break;
							}
							run1.discardFill();
							break;
						}
						builder.appendStreamOfTrueLiterals(run2.buffer, run2.nextLiteral, run2.literalCount);
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				} while (run2.hasMoreWords & run1.hasMoreWords);
			} else if (run1.fillLength == 0) {
				if (run_1.isSparse || run_2.isSparse) {
					builder.appendLiteral(run_1.getWord() ^ run_2.getWord());
					if (run_1.isFill || run_2.isFill) {
						continue;
					}
				}
				int nextLiteral1 = run_1.nextLiteral;
				int nextLiteral2 = run_2.nextLiteral;
				if (run_1.literalCount < run_2.literalCount) {
					int literalCount = run_1.literalCount;
					while (literalCount >> 3 != 0) {
						builder.appendLiteral(buffer1[nextLiteral1] ^ buffer2[nextLiteral2]);
						builder.appendLiteral(buffer1[nextLiteral1 + 1] ^ buffer2[nextLiteral2 + 1]);
						builder.appendLiteral(buffer1[nextLiteral1 + 2] ^ buffer2[nextLiteral2 + 2]);
						builder.appendLiteral(buffer1[nextLiteral1 + 3] ^ buffer2[nextLiteral2 + 3]);
						builder.appendLiteral(buffer1[nextLiteral1 + 4] ^ buffer2[nextLiteral2 + 4]);
						builder.appendLiteral(buffer1[nextLiteral1 + 5] ^ buffer2[nextLiteral2 + 5]);
						builder.appendLiteral(buffer1[nextLiteral1 + 6] ^ buffer2[nextLiteral2 + 6]);
						builder.appendLiteral(buffer1[nextLiteral1 + 7] ^ buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}
					for (; literalCount > 0; --literalCount) {
						builder.appendLiteral(buffer1[nextLiteral1++] ^ buffer2[nextLiteral2++]);
					}
					run_2.discard(run_1.literalCount);
					run_1.safeNextRun();
				} else {
					int literalCount = run_2.literalCount;
					while (literalCount >> 3 != 0) {
						builder.appendLiteral(buffer1[nextLiteral1] ^ buffer2[nextLiteral2]);
						builder.appendLiteral(buffer1[nextLiteral1 + 1] ^ buffer2[nextLiteral2 + 1]);
						builder.appendLiteral(buffer1[nextLiteral1 + 2] ^ buffer2[nextLiteral2 + 2]);
						builder.appendLiteral(buffer1[nextLiteral1 + 3] ^ buffer2[nextLiteral2 + 3]);
						builder.appendLiteral(buffer1[nextLiteral1 + 4] ^ buffer2[nextLiteral2 + 4]);
						builder.appendLiteral(buffer1[nextLiteral1 + 5] ^ buffer2[nextLiteral2 + 5]);
						builder.appendLiteral(buffer1[nextLiteral1 + 6] ^ buffer2[nextLiteral2 + 6]);
						builder.appendLiteral(buffer1[nextLiteral1 + 7] ^ buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}
					for (; literalCount > 0; --literalCount) {
						builder.appendLiteral(buffer1[nextLiteral1++] ^ buffer2[nextLiteral2++]);
					}
					run_1.discard(run_2.literalCount);
					run_2.safeNextRun();
				}
			} else { // we have a fill of ones
				do {
					if (run2.isFill) {
						if (run2.fillLength >= run1.fillLength) {
							if (run2.fillLength > run1.fillLength) {
								if (run2.fillBit) {
									run2.discard(builder.appendNotSparseFillWord(run1));
								} else {
									run2.discard(builder.appendSparseFillWord(run1));
								}
								run1.discardFillAndSparse();
								break;
							}
							builder.appendFillWord(run1.fillLength, !run2.fillBit);
							run1.discardFill();
							run2.discardFill();
							builder.appendLiteral(run1.getWord() ^ run2.getWord()); // take care of the current word
							break;
						}
						run1.discard(builder.appendNotSparseFillWord(run2));
						run2.discardFillAndSparse();
						if ((run1.fillLength == 0) | (!run1.fillBit)) {
							break;
						}
					}
					if (!run2.isFill && run2.literalCount > 0) {
						int nextLiteral2 = run2.nextLiteral;
						if (run2.literalCount >= run1.fillLength) {
							int literalCount = run1.fillLength;
							while (literalCount >> 3 > 0) {
								builder.appendLiteral(~run2.buffer[nextLiteral2]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 1]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 2]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 3]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 4]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 5]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 6]);
								builder.appendLiteral(~run2.buffer[nextLiteral2 + 7]);
								literalCount -= 8;
								nextLiteral2 += 8;
							}
							for (; literalCount > 0; --literalCount) {
								builder.appendLiteral(~run2.buffer[nextLiteral2++]);
							}
							run2.discard(run1.fillLength);
							if (run1.isSparse && run2.hasMoreWords) {
								builder.appendLiteral(run1.getSparseLiteral() ^ run2.getWord());
								run1.discardFillAndSparse();
								break;
							}
							run1.discardFill();
							break;
						}
						int literalCount = run2.literalCount;
						// Negated literals are appended four at a time here, eight at a time in
						// the shorter branch.
						while (literalCount >> 2 > 0) {
							builder.appendLiteral(~run2.buffer[nextLiteral2]);
							builder.appendLiteral(~run2.buffer[nextLiteral2 + 1]);
							builder.appendLiteral(~run2.buffer[nextLiteral2 + 2]);
							builder.appendLiteral(~run2.buffer[nextLiteral2 + 3]);
							literalCount -= 4;
							nextLiteral2 += 4;
						}
						for (; literalCount > 0; --literalCount) {
							builder.appendLiteral(~run2.buffer[nextLiteral2++]);
						}
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				} while (run2.hasMoreWords & run1.hasMoreWords);
			}
		}
		if (run_1.hasMoreWords) {
			append(bitmap1, run_1, builder);
		} else if (run_2.hasMoreWords) {
			append(bitmap2, run_2, builder);
		}
		builder.finish();
	}

	/**
	 * ANDNOT two bitmaps.
	 * 
	 * @param bitmap1
	 * @param bitmap2
	 * @param result
	 */
	private static void andNot(final QFSBitmap bitmap1, final QFSBitmap bitmap2, final QFSBitmap result) {
		final QFSRun run1 = bitmap1.getRunIterator();
		final QFSRun run2 = bitmap2.getRunIterator();
		final long[] buffer1 = run1.buffer;
		final long[] buffer2 = run2.buffer;
		QFSBitmapBuilder builder = result.getBuilder();
		while (run1.hasMoreWords && run2.hasMoreWords) {
			// A longer zero fill in run1 gives zeroes, except for sparse positions not set in
			// run2.
			if ((run1.fillLength > run2.fillLength) && (!run1.fillBit)) {
				// a fill of zeroes gives zeroes
				builder.appendZeroFillWord(run1.fillLength);
				run2.discard(run1.fillLength);
				if (run1.isSparse && run2.hasMoreWords) {
					// keep the sparse positions that are not set in run2
					long word = ~run2.getWord();
					long literal = 0;
					long positionList = (run1.currentWord & MASK_POSITION_LIST) >>> SHIFT_POSITION_LIST;
					int position = (int) (positionList & SINGLE_POSITION_MASK);
					literal |= SINGLE_BIT_LONGS[position] & word;
					positionList >>>= SHIFT_POSITION;
					if (positionList != 0) {
						position = (int) (positionList & SINGLE_POSITION_MASK);
						literal |= SINGLE_BIT_LONGS[position] & word;
						positionList >>>= SHIFT_POSITION;
						if (positionList != 0) {
							position = (int) (positionList & SINGLE_POSITION_MASK);
							literal |= SINGLE_BIT_LONGS[position] & word;
						}
					}
					builder.appendLiteralForAnd(literal);
					run1.discardFillAndSparse();
				} else {
					run1.discardFill();
				}
				continue;
			}
			// A longer ones fill in run1 yields the negation of run2 over that length.
			if ((run1.fillLength > run2.fillLength) && (run1.fillBit)) {
				do {
					if (run2.isFill) {
						if (run2.fillLength >= run1.fillLength) {
							if (run2.fillLength > run1.fillLength) {
								if (run2.fillBit) {
									run2.discard(builder.appendNotSparseFillWord(run1));
								} else {
									run2.discard(builder.appendSparseFillWord(run1));
								}
								run1.discardFillAndSparse();
								break;
							}
							builder.appendFillWord(run1.fillLength, !run2.fillBit);
							run1.discardFill();
							run2.discardFill();
							builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord()); // take care of the current word
							break;
						}
						run1.discard(builder.appendNotSparseFillWord(run2));
						run2.discardFillAndSparse();
						if (run1.fillLength == 0 || !run1.fillBit) {
							break;
						}
					}
					if (!run2.isFill && run2.literalCount > 0) {
						int nextLiteral2 = run2.nextLiteral;
						if (run2.literalCount >= run1.fillLength) {
							int literalCount = run1.fillLength;
							while (literalCount >> 3 > 0) {
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 1]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 2]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 3]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 4]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 5]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 6]);
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 7]);
								literalCount -= 8;
								nextLiteral2 += 8;
							}
							for (; literalCount > 0; --literalCount) {
								builder.appendLiteralForAnd(~run2.buffer[nextLiteral2++]);
							}
							run2.discard(run1.fillLength);
							if (run1.isSparse && run2.hasMoreWords) {
								builder.appendLiteralForAnd(run1.getSparseLiteral() & ~run2.getWord());
								run1.discardFillAndSparse();
								break;
							}
							run1.discardFill();
							break;
						}
						int literalCount = run2.literalCount;
						while (literalCount >> 2 > 0) {
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2]);
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 1]);
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 2]);
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2 + 3]);
							literalCount -= 4;
							nextLiteral2 += 4;
						}
						for (; literalCount > 0; --literalCount) {
							builder.appendLiteralForAnd(~run2.buffer[nextLiteral2++]);
						}
						run1.discard(run2.literalCount);
						run2.safeNextRun();
					}
				} while (run2.hasMoreWords & run1.hasMoreWords);
				continue;
			}
			// run2 has no fill: the sparse words and then the literal streams are combined
			// directly.
			if (run2.fillLength == 0) {
				if (run1.isSparse || run2.isSparse) {
					builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
					if (run1.isFill || run2.isFill) {
						continue;
					}
				}
				int nextLiteral1 = run1.nextLiteral;
				int nextLiteral2 = run2.nextLiteral;
				if (run1.literalCount < run2.literalCount) {
					int literalCount = run1.literalCount;
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1] & ~buffer2[nextLiteral2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 1] & ~buffer2[nextLiteral2 + 1]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 2] & ~buffer2[nextLiteral2 + 2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 3] & ~buffer2[nextLiteral2 + 3]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 4] & ~buffer2[nextLiteral2 + 4]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 5] & ~buffer2[nextLiteral2 + 5]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 6] & ~buffer2[nextLiteral2 + 6]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 7] & ~buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}
					for (; literalCount != 0; --literalCount) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1++] & ~buffer2[nextLiteral2++]);
					}
					run2.discard(run1.literalCount);
					run1.safeNextRun();
				} else {
					int literalCount = run2.literalCount;
					while (literalCount >> 3 != 0) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1] & ~buffer2[nextLiteral2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 1] & ~buffer2[nextLiteral2 + 1]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 2] & ~buffer2[nextLiteral2 + 2]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 3] & ~buffer2[nextLiteral2 + 3]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 4] & ~buffer2[nextLiteral2 + 4]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 5] & ~buffer2[nextLiteral2 + 5]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 6] & ~buffer2[nextLiteral2 + 6]);
						builder.appendLiteralForAnd(buffer1[nextLiteral1 + 7] & ~buffer2[nextLiteral2 + 7]);
						literalCount -= 8;
						nextLiteral1 += 8;
						nextLiteral2 += 8;
					}
					for (; literalCount != 0; --literalCount) {
						builder.appendLiteralForAnd(buffer1[nextLiteral1++] & ~buffer2[nextLiteral2++]);
					}
					run1.discard(run2.literalCount);
					run2.safeNextRun();
				}
				continue;
			}
			// A ones fill in run2 clears everything it covers.
			if (run2.fillBit) {
				// a fill of ones in run2 gives zeroes
				builder.appendZeroFillWord(run2.fillLength);
				run1.discard(run2.fillLength);
				run2.discardFill();
				if ((run1.fillLength > 0) && (!run1.fillBit)) {
					builder.appendZeroFillWord(run1.fillLength);
					run2.discard(run1.fillLength);
					run1.discardFill();
					continue;
				}
				if (run2.isSparse) {
					builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord());
				}
				continue;
			}
			// a fill of zeroes in run2 keeps run1
			run2.discard(builder.appendRuns(run1, run2.fillLength));
			if (!run1.hasMoreWords) {
				break;
			}
			if (run1.isFill) {
				if (run1.fillLength >= run2.fillLength) {
					if (run1.fillLength > run2.fillLength) {
						continue;
					}
					// fill lengths of both are equal
					builder.appendFillWord(run1.fillLength, run1.fillBit);
					run2.discardFill();
					run1.discardFill();
					builder.appendLiteralForAnd(run1.getWord() & ~run2.getWord()); // take care of the current word
					continue;
				}
				run2.discard(builder.appendSparseFillWord(run1));
				run1.discardFillAndSparse();
				if (run2.fillLength == 0 || !run2.fillBit) {
					continue;
				}
			}
			if (!run1.isFill && run1.literalCount > 0) {
				builder.appendStreamOfTrueLiterals(run1.buffer, run1.nextLiteral, run2.fillLength);
				run1.discard(run2.fillLength);
				if (run2.isSparse && run1.hasMoreWords) {
					builder.appendLiteralForAnd(run1.getWord() & ~run2.getSparseLiteral());
					run2.discardFillAndSparse();
					continue;
				}
				run2.discardFill();
			}
		}
		// Words left in run1 after run2 ends are kept; words left in run2 do not matter.
		if (run1.hasMoreWords) {
			append(bitmap1, run1, builder);
		}
		builder.finish();
	}

	/**
	 * Returns a hash code value for the object.
	 * 
	 * @return a hash code value for this object.
	 */
	@Override
	public int hashCode() {
		int hashCode = 1;
		// Hashes the set positions, so equal bitmaps with different encodings hash the same.
		for (final long word : getPositions()) {
			hashCode = 31 * hashCode + (int) (word ^ (word >>> 32));
		}
		return hashCode;
	}

	/**
	 * Indicates whether some other object is "equal to" this one, i.e. a QFSBitmap with the same
	 * bits set.
	 * 
	 * @param other
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof QFSBitmap)) {
			return false;
		}
		final QFSBitmap bitmap = (QFSBitmap) other;
		// Compares the set positions, so bitmaps with different encodings of the same bits are
		// equal.
		return getPositions().equals(bitmap.getPositions());
	}

	/**
	 * Get builder for the specific QFSBitmap implementation.
	 * 
	 * @return a new instance of a QFSBitmapBuilder for QFSBitmap.
	 */
	protected QFSBitmapBuilder getBuilder() {
		return new QFSBitmapBuilder();
	}

	/**
	 * Get a builder continuing the bitmap after the run whose Fill-Word is at lastFillWordPos,
	 * used by the not operation.
	 * 
	 * @param lastFillWordPos
	 *            position of the Fill-Word to continue from
	 * @param virtualWordPos
	 *            virtual position of the last word kept
	 * @return a new instance of a QFSBitmapBuilder for QFSBitmap matching the result of a not
	 *         operation.
	 */
	protected QFSBitmapBuilder getBuilderForNot(int lastFillWordPos, int virtualWordPos) {
		QFSBitmapBuilder builder = new QFSBitmapBuilder();
		long lastFillWord = buffer[lastFillWordPos];
		builder.fillBit = (lastFillWord & FILL_BIT) != 0;
		builder.isSparse = (lastFillWord & SPARSE_BIT) != 0;
		builder.fillLength = (int) (lastFillWord & MASK_FILL_LENGTH);
		builder.literalCount = (int) ((lastFillWord & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
		// The previous header counts as a fill only when it has fill and no literals.
		builder.isFill = (lastFillWord & MASK_FILL_LENGTH) != 0 && builder.literalCount == 0;
		builder.wordsAdded = virtualWordPos + 1;
		builder.lastFillWord = lastFillWordPos;
		// The header positions are reset so appends continue right after the kept run.
		setLastFillWordPos(lastFillWordPos);
		setCurrentWordPos(lastFillWordPos + builder.literalCount);
		setCurrentVirtualWordPos(virtualWordPos);
		return builder;
	}

	/**
	 * Get a builder dedicated to the and operation.
	 * 
	 * @return a new instance of a QFSBitmapAndBuilder for QFSBitmap.
	 */
	protected QFSBitmapAndBuilder getAndBuilder() {
		return new QFSBitmapAndBuilder();
	}

	/**
	 * Base of the builders that rewrite the buffer of the enclosing bitmap from its start.
	 */
	protected abstract class AQFSBitmapBuilder {

		protected abstract void appendZeroFillWord(final int fillLength);

		// global status of the bitmap
		protected boolean isFill = false; // true when the last Fill-Word has no literal after it
		// description of Fill-Word
		protected boolean fillBit = false;
		protected boolean isSparse = false;
		protected int fillLength = 0; // fill length of the last Fill-Word
		/**
		 * Starting at the maximum makes the first literal open a new header instead of
		 * incrementing a missing one.
		 */
		protected int literalCount = LARGEST_LITERAL_COUNT;
		// number of virtual words added
		protected int wordsAdded = 0;
		// position of the last Fill-Word
		protected int lastFillWord = LAST_FILL_WORD_POS;

		protected AQFSBitmapBuilder() {
			// Builders rewrite the buffer from its start, so the bitmap's previous contents are
			// overwritten.
			setCurrentWordPos(LAST_FILL_WORD_POS);
		}

		/**
		 * Invoked at the end of building.
		 * 
		 */
		protected void finish() {
			// An empty result is reset to the initial header state.
			if (isEmpty()) {
				init(buffer);
			} else {
				setLastFillWordPos(lastFillWord);
				setCurrentVirtualWordPos(wordsAdded - 1);
			}
		}

		/**
		 * Append a Fill word to the bitmap.
		 * 
		 * @param fillLength
		 * @param newFillBit
		 */
		protected void appendFillWord(final int fillLength, final boolean newFillBit) {
			if (fillLength == 0) {
				return;
			}
			// A plain fill of the same bit is extended in place while it stays within 22 bits.
			if ((isFill) && (!this.isSparse) && (this.fillBit == newFillBit)) { // we continue building the same fill-word
				if (fillLength + this.fillLength <= LARGEST_FILL_LENGTH) {
					this.fillLength += fillLength; // the maximum fill length has not be reached and we add one
					buffer[lastFillWord] += fillLength; // update length of the fill length part of fill word
					wordsAdded += fillLength;
					return;
				}
				// we reach the max authorized length for a fill-word, so we rewrite the last
				// Fill-Word from its position.
				setCurrentWordPos(lastFillWord - 1);
			} else { // starting a new fill-word
				this.fillLength = 0;
				this.fillBit = newFillBit;
				this.isFill = true;
				this.isSparse = false;
				this.literalCount = 0;
			}

			// The combined length is rewritten as full headers plus a remainder; e.g. 4_194_300 +
			// 10 gives one full header and one of length 7.
			int count = (int) ((fillLength + this.fillLength) / LARGEST_FILL_LENGTH);
			int lastLength = (int) ((fillLength + this.fillLength) % LARGEST_FILL_LENGTH);
			final long fBit = newFillBit ? FILL_BIT : EMPTY;
			for (int j = count; j > EMPTY; --j) { // insert maximum length Fill Word
				pushBack(fBit | MASK_FILL_LENGTH);
			}
			if (lastLength != 0) {
				pushBack(fBit | lastLength);
				this.fillLength = lastLength;
			} else {
				this.fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
			wordsAdded += fillLength;
		}

		/**
		 * Append the fill part (and the sparse part) of the run to the bitmap.
		 * 
		 * @param run
		 *            defining the sparse Fill-Word to be appended
		 * @return the number of virtual words appended
		 * @see QFSRun
		 */
		protected long appendSparseFillWord(final QFSRun run) {
			// A fill of the same bit without sparse word can absorb the run's fill and sparse
			// part.
			if ((isFill) && (!this.isSparse) && (this.fillBit == run.fillBit)) {
				// the run continues the current Fill-Word
				if (this.fillLength + run.fillLength <= LARGEST_FILL_LENGTH) { // the maximum fill length has not be
					// reached
					buffer[lastFillWord] += run.fillLength;
					buffer[lastFillWord] |= run.currentWord & (SPARSE_BIT | MASK_POSITION_LIST); // copy the sparse part
					this.isSparse = run.isSparse;
					this.fillLength += run.fillLength;
				} else { // too many fill words, we need to split!
					// we reach the max authorized length for a fill-word, so we rewrite the last
					// Fill-Word from its position.
					setCurrentWordPos(lastFillWord - 1);
					int count = (int) ((run.fillLength + this.fillLength) / LARGEST_FILL_LENGTH);
					final int lastLength = (int) ((run.fillLength + this.fillLength) % LARGEST_FILL_LENGTH);
					final long fBit = fillBit ? FILL_BIT : EMPTY;
					for (int j = count; j > 0; --j) {
						pushBack(fBit | MASK_FILL_LENGTH);
					}
					if (lastLength != 0) {// insert normal fill word
						pushBack(fBit | lastLength);
						this.fillLength = lastLength;
						lastFillWord += count;
					} else {
						this.fillLength = (int) LARGEST_FILL_LENGTH;
						lastFillWord = getCurrentWordPos();
					}
					// And also insert the sparse part
					this.isSparse = run.isSparse;
					buffer[lastFillWord] |= run.currentWord & (SPARSE_BIT | MASK_POSITION_LIST);
				}
			} else {
				// starting a new Fill-Word
				if (run.fillLength == 0) {
					// A run with no fill only contributes its sparse word, appended as one
					// literal.
					this.appendTrueLiteral(run.getSparseLiteral());
					return 1;
				}
				// The run's header is copied without its literal count and fill length, which are
				// set below.
				pushBack(run.currentWord & ~(MASK_LITERAL_COUNT | MASK_FILL_LENGTH));
				lastFillWord = getCurrentWordPos();
				isFill = true;
				isSparse = run.isSparse;
				fillBit = run.fillBit;
				fillLength = run.fillLength;
				literalCount = 0;
				buffer[lastFillWord] |= run.fillLength;
			}
			// Returns the run's fill plus sparse words, excluding its literals.
			wordsAdded += run.runSize - run.literalCount;
			return run.runSize - run.literalCount;
		}

		/**
		 * Appends a Literal-Word, possibly encoded as the sparse part of the last Fill-Word.
		 * 
		 * @param literal
		 *            a literal word
		 */
		protected void appendTrueLiteral(long literal) {
			// standard case
			if (!isFill) {
				// Literal count room is checked against the 22-bit maximum.
				if (LARGEST_LITERAL_COUNT - literalCount > 0) {
					// some room is left for a new Literal-Word
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					++literalCount;
				} else {
					// the literal count is full: we must add a new Fill-Word
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(literal);
			} else {
				// A literal right after a fill may be stored in the fill header as a sparse word
				// when it has at most three differing bits.
				if (!isSparse && Long.bitCount(literal) <= NB_POSITIONS && !fillBit) {
					// few bits set after a zeros-filled Fill-Word: store them as a sparse word
					buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForZeroFillWord(literal);
					isSparse = true;
				} else if (!isSparse && fillBit && Long.bitCount(literal) >= WORD_BIT_SIZE
						- NB_POSITIONS) {
					// few bits cleared after a ones-filled Fill-Word: store them as a sparse word
					buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForOneFillWord(literal);
					isSparse = true;
				} else {
					// otherwise we add a new Literal-Word after the Fill-Word
					buffer[lastFillWord] |= INCR_LITERAL_COUNT;
					pushBack(literal);
					isFill = false;
					literalCount = 1;
				}
			}
			wordsAdded++;
		}

		/**
		 * Append a stream of Literal-Words to the bitmap.
		 * 
		 * @param data
		 * @param start
		 * @param length
		 */
		protected void appendStreamOfTrueLiterals(final long[] data, int start, int length) {
			// Short streams go through single appends so sparse encoding can apply.
			if (length < 3) {
				// shortcut
				for (; length > 0; --length) {
					this.appendTrueLiteral(data[start++]);
				}
				return;
			}

			// The stream is split so no header counts more than LARGEST_LITERAL_COUNT literals.
			if (literalCount + length > LARGEST_LITERAL_COUNT) {
				// the literal count of the last Fill-Word would overflow
				int literalAdded;
				if (literalCount == LARGEST_LITERAL_COUNT) {
					literalCount = 0;
					literalAdded = 0;
				} else {
					// we need to split
					literalAdded = LARGEST_LITERAL_COUNT - literalCount;
					appendStreamOfTrueLiterals(data, start, literalAdded);
				}
				// An empty header, with fill 0, starts the next block of literals.
				pushBack(EMPTY); // creating an empty Fill-Word
				lastFillWord = getCurrentWordPos();
				appendStreamOfTrueLiterals(data, start + literalAdded, length - literalAdded);
				return;
			}

			if (!isFill) { // the literals follow other literals
				pushBack(data, start, length);
				incrLiteralCount(length);
				wordsAdded += length;
			} else {
				// After a fill the first two literals go through appendTrueLiteral, so the first
				// one may become sparse and the header state is updated.
				this.appendTrueLiteral(data[start]);
				this.appendTrueLiteral(data[start + 1]);
				pushBack(data, start + 2, length - 2);
				incrLiteralCount(length - 2);
				wordsAdded += length - 2;
			}
		}

		protected void incrLiteralCount(int i) {
			literalCount += i;
			buffer[lastFillWord] += INCR_LITERAL_COUNT * i;
			isFill = false;
			isSparse = false;
		}

		/**
		 * This method will append as many runs as possible from the parameter run while they
		 * fit in maximumNumberOfWords. This method will update both run and wordsAdded.
		 * 
		 * @param run
		 * @param maximumNumberOfWords
		 *            number of words to be added
		 * @return the actual number of virtual words added to the bitmap
		 */
		protected long appendRuns(final QFSRun run, long maximumNumberOfWords) {
			long appendedWords = 0L;

			// The first run is appended only when it fits entirely in the remaining words.
			if (run.runSize < maximumNumberOfWords) {
				if (run.isFill) {
					this.appendSparseFillWord(run);
				}
				if (run.literalCount > 0) {
					this.appendStreamOfTrueLiterals(run.buffer, run.nextLiteral, run.literalCount);
				}
			} else {
				return appendedWords;
			}

			maximumNumberOfWords -= run.runSize;
			appendedWords += run.runSize;
			long firstRunSize = run.runSize;
			run.safeNextRun();
			// Further runs are copied in bulk only while each fits strictly within the remaining
			// words.
			if (!run.hasMoreWords || run.runSize >= maximumNumberOfWords) {
				return appendedWords;
			}

			// the following runs are copied as they are
			int start = run.pos;
			int count = 0;
			int lastFillWordPos = 0;
			do {
				lastFillWordPos = run.pos;
				count += 1 + run.literalCount;
				appendedWords += run.runSize;
				maximumNumberOfWords -= run.runSize;
				run.safeNextRun();
			} while (run.hasMoreWords && run.runSize < maximumNumberOfWords);

			this.apppendStreamOfWords(run.buffer, start, count, lastFillWordPos);
			// The first run was counted by its own append calls, so it is subtracted here.
			wordsAdded += appendedWords - firstRunSize;
			return appendedWords;
		}

		/**
		 * Copies already encoded words to the bitmap. The last copied run starts at
		 * lastFillWordPos.
		 * 
		 * @param data
		 * @param start
		 * @param count
		 * @param lastFillWordPos
		 */
		protected void apppendStreamOfWords(final long[] data, final int start, final int count, final int lastFillWordPos) {
			pushBack(data, start, count);
			long word = data[lastFillWordPos];
			int oldLiteralCount = literalCount;
			this.literalCount = (int) ((word & MASK_LITERAL_COUNT) >>> SHIFT_LITERAL_COUNT);
			this.fillLength = (int) (word & MASK_FILL_LENGTH);
			this.fillBit = ((FILL_BIT & word) != EMPTY);
			this.isSparse = this.literalCount == 0 && (SPARSE_BIT & word) != EMPTY;
			this.isFill = (this.fillLength > 0) && (this.literalCount == 0);
			// lastFillWord moves to the last copied header: count words were added, minus its
			// literals.
			this.lastFillWord += oldLiteralCount + count - literalCount;
		}
	}

	/**
	 * this is used internally to add elements to a bitmap
	 */
	class QFSBitmapBuilder extends AQFSBitmapBuilder {

		// state of appendOrOfLiteralStreams
		private int addedLiterals;
		private int _tempCurrentWordPos;

		public QFSBitmapBuilder() {
		}

		/**
		 * @param length
		 *            number of zero words
		 */
		@Override
		protected void appendZeroFillWord(final int length) {
			if (length == EMPTY) {
				return;
			}
			wordsAdded += length;
			// Only a plain zero fill can be extended; otherwise a new zero header starts.
			if ((isFill) && (!this.isSparse) && (!this.fillBit)) {
				// the current fill word is a zeros fill word
				if (length + this.fillLength <= LARGEST_FILL_LENGTH) {// the maximum fill length has not be reached
					this.fillLength += length;
					buffer[lastFillWord] += length; // update length of the fill length part of fill word
					return;
				}
				// we reach max authorized length for a fill-word, we rewrite it from its position
				setCurrentWordPos(lastFillWord - 1);
			} else {
				this.fillLength = 0;
				this.fillBit = false;
				this.isFill = true;
				this.isSparse = false;
				this.literalCount = 0;
			}

			int count = (int) ((length + this.fillLength) / LARGEST_FILL_LENGTH);
			int lastLength = (int) ((length + this.fillLength) % LARGEST_FILL_LENGTH);
			for (int j = count; j > 0; --j) { // insert maximum fill word
				pushBack(LARGEST_FILL_LENGTH);
			}
			if (lastLength != EMPTY) { // insert normal fill word
				pushBack(lastLength);
				this.fillLength = lastLength;
			} else {
				this.fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
		}

		/**
		 * Appends a fill of words full of ones.
		 * 
		 * @param length
		 *            number of ones words
		 */
		protected void appendOneFillWord(final int length) {
			if (length == EMPTY) {
				return;
			}
			wordsAdded += length;
			if ((isFill) && (!isSparse) && (fillBit)) { // we continue building the same fill-word
				if (length + this.fillLength <= LARGEST_FILL_LENGTH) {// the maximum fill length has not be reached
					this.fillLength += length;
					buffer[lastFillWord] += length; // update length of the fill length part of fill word
					return;
				}
				setCurrentWordPos(lastFillWord - 1);
			} else {
				this.fillLength = 0;
				this.fillBit = true;
				this.isFill = true;
				this.isSparse = false;
				this.literalCount = 0;
			}

			int count = (int) ((length + fillLength) / LARGEST_FILL_LENGTH);
			int lastLength = (int) ((length + fillLength) % LARGEST_FILL_LENGTH);
			for (int j = count; j > EMPTY; --j) { // insert maximum fill word
				pushBack(FILL_BIT | LARGEST_FILL_LENGTH);
			}
			if (lastLength != EMPTY) { // insert normal fill word
				pushBack(FILL_BIT | lastLength);
				fillLength = lastLength;
			} else {
				fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
		}

		protected long appendNotSparseFillWord(final QFSRun run) {
			// A fill of the opposite bit continues the current fill once the run is negated.
			if ((isFill) && (!isSparse) && (fillBit != run.fillBit)) { // the negated run continues the current Fill-Word
				if (this.fillLength + run.fillLength <= LARGEST_FILL_LENGTH) { // the maximum fill length has not be reached
					buffer[lastFillWord] += run.fillLength;
					this.fillLength += run.fillLength;// update length of the fill length part of fill word
					this.appendLiteral(~run.getSparseLiteral());
				} else { // too many fill words, we need to split
					setCurrentWordPos(lastFillWord - 1);
					int count = (int) ((run.fillLength + this.fillLength) / LARGEST_FILL_LENGTH);
					final int lastLength = (int) ((run.fillLength + this.fillLength) % LARGEST_FILL_LENGTH);
					final long fBit = this.fillBit ? FILL_BIT : EMPTY;
					for (int j = count; j > 0; --j) {
						pushBack(fBit | LARGEST_FILL_LENGTH);
					}
					if (lastLength != 0) {// insert normal fill word
						pushBack(fBit | lastLength);
						this.fillLength = lastLength;
						lastFillWord += count;
					} else {
						this.fillLength = (int) LARGEST_FILL_LENGTH;
						lastFillWord = getCurrentWordPos();
					}
					this.appendLiteral(~run.getSparseLiteral());
				}
			} else { // starting a new Fill-Word
				if (run.fillLength == EMPTY) {
					appendTrueLiteral(~run.getSparseLiteral());
					return 1;
				}
				// The fill bit is flipped; the sparse positions stay the same since they mark the
				// differing bits.
				pushBack((run.currentWord ^ FILL_BIT) & ~(MASK_LITERAL_COUNT | MASK_FILL_LENGTH));
				lastFillWord = getCurrentWordPos();
				isFill = true;
				isSparse = run.isSparse;
				fillBit = !run.fillBit;
				fillLength = run.fillLength;
				literalCount = 0;
				buffer[lastFillWord] |= run.fillLength;
			}
			wordsAdded += run.runSize - run.literalCount;
			return run.runSize - run.literalCount;
		}

		/**
		 * Inserts a Literal-Word in the structure of the bitmap.
		 * 
		 * @param literal
		 *            a literal word value
		 */
		protected void appendLiteral(long literal) {
			// empty and full words extend (or start) a Fill-Word,
			// other words are appended as literals or sparse words
			if (literal == EMPTY) {
				if (isFill & !isSparse & !fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) { // the fill word is not full
						++fillLength;// increment fill length
						buffer[lastFillWord] += 1;
					} else {
						pushBack(0x01L);
						fillLength = 1;
						lastFillWord =  getCurrentWordPos(); // update lastFillWord
					}
				} else {
					// otherwise we add a new Fill-Word
					pushBack(0x01L);
					isFill = true;
					fillBit = false;
					isSparse = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos(); // update lastFillWord
				}
			} else if (literal == ONES) {
				if (isFill & !isSparse & fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) { // the fill word is not full
						++fillLength;// increment fill length
						buffer[lastFillWord] += 0x01L;
					} else {
						pushBack(FILL_BIT | INCR_FILL_LENGTH);
						fillLength = 1;
						lastFillWord = getCurrentWordPos(); // update lastFillWord
					}
				} else {
					// otherwise we add a new Fill-Word
					pushBack(FILL_BIT | INCR_FILL_LENGTH);
					isFill = true;
					fillBit = true;
					isSparse = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos(); // update lastFillWord
				}
			} else {
				if (!isFill) {
					// the literal follows other literals
					if (LARGEST_LITERAL_COUNT - literalCount > EMPTY) {
						// some room is left for a new Literal-Word
						buffer[lastFillWord] += INCR_LITERAL_COUNT;
						++literalCount;
					} else {
						// the literal count is full: we must add a new Fill-Word
						pushBack(INCR_LITERAL_COUNT);
						lastFillWord = getCurrentWordPos();
						literalCount = 1;
					}
					pushBack(literal);
				} else {
					if (!isSparse && Long.bitCount(literal) <= NB_POSITIONS && !fillBit) {
						// first try to be encoded as a sparse Fill-Word
						buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForZeroFillWord(literal);
						isSparse = true;
					} else if (!isSparse && fillBit && Long.bitCount(literal) >= WORD_BIT_SIZE - NB_POSITIONS) {
						// second try to be encoded as a sparse Fill-Word (using ones as filling bits)
						buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForOneFillWord(literal);
						isSparse = true;
					} else {
						// otherwise we add a new Literal-Word after the Fill-Word
						buffer[lastFillWord] |= INCR_LITERAL_COUNT;
						pushBack(literal);
						isFill = false;
						literalCount = 1;
					}
				}
			}
			wordsAdded++;
		}

		protected void appendNotStreamOfTrueLiterals(long[] data, int start, int number) {
			if (number < 3) {
				for (; number > 0; --number) {
					this.appendTrueLiteral(~data[start++]);
				}
			} else {
				// Same splitting as appendStreamOfTrueLiterals, with the words negated.
				if (literalCount + number > LARGEST_LITERAL_COUNT) {
					// the literal count of the last Fill-Word would overflow
					int literalAdded;
					if (literalCount == LARGEST_LITERAL_COUNT) {
						literalCount = 0;
						literalAdded = 0;
					} else {
						// we need to split
						literalAdded = LARGEST_LITERAL_COUNT - literalCount;
						appendNotStreamOfTrueLiterals(data, start, literalAdded);
					}
					pushBack(0);
					lastFillWord = getCurrentWordPos();
					appendNotStreamOfTrueLiterals(data, start + literalAdded, number - literalAdded);
				} else if (!isFill) {
					pushBackNot(data, start, number);
					incrLiteralCount(number);
					wordsAdded += number;
				} else {
					this.appendTrueLiteral(~data[start]);
					this.appendTrueLiteral(~data[start + 1]);
					pushBackNot(data, start + 2, number - 2);
					incrLiteralCount(number - 2);
					wordsAdded += number - 2;
				}
			}
		}

		/**
		 * Appends the result of an and between literals: only empty words extend a Fill-Word.
		 * 
		 * @param literal
		 */
		protected void appendLiteralForAnd(final long literal) {
			// Only zero words extend fills in an AND result; all-ones words stay literals.
			if (literal == 0) {
				// empty literal word, we just increment the fill length
				if (isFill & !isSparse & !fillBit) {
					if (LARGEST_FILL_LENGTH - fillLength > 0) { // the fill word is not full
						++fillLength;
						buffer[lastFillWord] += 0x01L;
					} else {
						pushBack(0x01L);
						fillLength = 1;
						lastFillWord = getCurrentWordPos();
					}
				} else {
					// otherwise we add a new Fill-Word
					pushBack(0x01L);
					isFill = true;
					fillBit = false;
					isSparse = false;
					fillLength = 1;
					literalCount = 0;
					lastFillWord = getCurrentWordPos();
				}
			} else {
				if (!isFill) {
					// the literal follows other literals
					if (LARGEST_LITERAL_COUNT - literalCount > EMPTY) {
						// some room is left for a new Literal-Word
						buffer[lastFillWord] += INCR_LITERAL_COUNT;
						++literalCount;
					} else {
						// the literal count is full: we must add a new Fill-Word
						pushBack(INCR_LITERAL_COUNT);
						lastFillWord = getCurrentWordPos();
						literalCount = 1;
					}
					pushBack(literal);
				} else {
					if (!isSparse && Long.bitCount(literal) <= NB_POSITIONS && !fillBit) {
						// first try to be encoded as a sparse Fill-Word
						buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForZeroFillWord(literal);
						isSparse = true;
					} else if (!isSparse && fillBit && Long.bitCount(literal) >= WORD_BIT_SIZE - NB_POSITIONS) {
						// second try to be encoded as a sparse Fill-Word (using ones as filling bits)
						buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForOneFillWord(
								literal);
						isSparse = true;
					} else {
						// otherwise we add a new Literal-Word after the Fill-Word
						buffer[lastFillWord] |= INCR_LITERAL_COUNT;
						pushBack(literal);
						isFill = false;
						literalCount = 1;
					}
				}
			}
			wordsAdded++;
		}

		/**
		 * Adds i literals to the literal count of the last Fill-Word. The Fill-Word stays a fill
		 * only when no literal is added.
		 * 
		 * @param i
		 */
		private void incrLiteralCount2(int i) {
			literalCount += i;
			buffer[lastFillWord] += INCR_LITERAL_COUNT * i;
			// The header stays a fill only when no literal was added.
			isFill = (isFill && i == EMPTY);
			isSparse = (isSparse && i == EMPTY);
		}

		protected void appendOrOfLiteralStreams(final long[] buffer1, int nextLiteral1, final long[] buffer2, int nextLiteral2, int number) {
			// this writes the words directly in the buffer and sets the real literal count later.
			// it reserves enough words in the buffer to handle number:
			// number + 1 + (number/LARGEST_LITERAL_COUNT)
			if (number >= 6) {
				// Words are written directly in the buffer and the literal count is set at the
				// end.
				wordsAdded += number;
				// Room is reserved for the literals and the extra headers each 4_194_303 of them
				// may need.
				if (1 + number + getCurrentWordPos() >= buffer.length) {
					expandBuffer(number + 1 + number / LARGEST_LITERAL_COUNT);
				}
				addedLiterals = 0;
				_tempCurrentWordPos = getCurrentWordPos();
				for (; number > 0; --number) {
					this.appendOrOfLiteralStreamsHelper(buffer1[nextLiteral1++] | buffer2[nextLiteral2++]);
				}
				this.incrLiteralCount2(addedLiterals);
				setCurrentWordPos(_tempCurrentWordPos);

			} else {
				for (; number > 0; --number) {
					this.appendLiteral(buffer1[nextLiteral1++] | buffer2[nextLiteral2++]);
				}
			}
		}

		protected void appendOrOfLiteralStreamsHelper(final long word) {
			// An all-ones word flushes the pending literals and starts or extends a ones fill.
			if (word == ONES) {
				incrLiteralCount2(addedLiterals);
				addedLiterals = 0;
				setCurrentWordPos(_tempCurrentWordPos);
				appendOneFillWord(1);
				// this word is already counted by appendOrOfLiteralStreams
				--wordsAdded;
				_tempCurrentWordPos = getCurrentWordPos();
			} else if (isFill && !isSparse && fillBit && Long.bitCount(word) >= WORD_BIT_SIZE - NB_POSITIONS) {
				buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForOneFillWord(word);
				isSparse = true;
			} else {
				isFill = false;
				// When the literal count is full, a new empty header is written before the word.
				if (literalCount + addedLiterals - LARGEST_LITERAL_COUNT == EMPTY) {
					// the literal count is full: start a new Fill-Word
					incrLiteralCount(addedLiterals);
					lastFillWord = _tempCurrentWordPos + 1;
					buffer[_tempCurrentWordPos + 1] = EMPTY;
					buffer[_tempCurrentWordPos + 2] = word;
					_tempCurrentWordPos += 2;
					literalCount = 0;
					addedLiterals = 1;
				} else {
					buffer[++_tempCurrentWordPos] = word;
					++addedLiterals;
				}
			}
		}

	}

	/**
	 * Similar to QFSBitmapBuilder with optimization in mind for 'and' operations: zero words are
	 * accumulated and written only when a non-zero word is appended.
	 */
	class QFSBitmapAndBuilder extends AQFSBitmapBuilder {

		protected int zeroFillLength = 0;

		public QFSBitmapAndBuilder() {
		}

		@Override
		protected void finish() {
			super.finish();
		}

		@Override
		protected void appendZeroFillWord(final int length) {
			// Zero words are only accumulated and written when a non-zero word or a ones fill
			// follows.
			zeroFillLength += length;
		}

		private void _appendZeroFillWord() {
			if (this.zeroFillLength == EMPTY) {
				return;
			}
			wordsAdded += this.zeroFillLength;

			if ((isFill) && (!this.isSparse) && (!this.fillBit)) {
				// the current fill word is a zeros fill word
				if (this.zeroFillLength + this.fillLength <= LARGEST_FILL_LENGTH) { // the maximum fill length has not be reached
					this.fillLength += this.zeroFillLength;
					buffer[lastFillWord] += this.zeroFillLength; // update length of the fill length part of fill word
					this.zeroFillLength = 0;
					return;
				}
				// we reach max authorized length for a fill-word, we rewrite it from its position
				setCurrentWordPos(lastFillWord - 1);
			} else {
				this.fillLength = 0;
				this.fillBit = false;
				this.isFill = true;
				this.isSparse = false;
				this.literalCount = 0;
			}

			int count = (int) ((this.zeroFillLength + this.fillLength) / LARGEST_FILL_LENGTH);
			int lastLength = (int) ((this.zeroFillLength + this.fillLength) % LARGEST_FILL_LENGTH);

			for (int j = count; j > EMPTY; --j) { // insert maximum fill word
				pushBack(LARGEST_FILL_LENGTH);
			}
			if (lastLength != EMPTY) { // insert normal fill word
				pushBack(lastLength);
				this.fillLength = lastLength;
			} else {
				this.fillLength = (int) LARGEST_FILL_LENGTH;
			}
			lastFillWord = getCurrentWordPos();
			this.zeroFillLength = 0;
		}

		protected void appendLiteralForAnd(final long literal) {
			if (literal == 0) {
				// empty literal word, we just increment the pending zero fill length
				this.zeroFillLength++;
				return;
			}
			// not empty
			this._appendZeroFillWord();

			if (!isFill) {
				// the literal follows other literals
				if (LARGEST_LITERAL_COUNT - literalCount > EMPTY) {
					// some room is left for a new Literal-Word
					buffer[lastFillWord] += INCR_LITERAL_COUNT;
					++literalCount;
				} else {
					// the literal count is full: we must add a new Fill-Word
					pushBack(INCR_LITERAL_COUNT);
					lastFillWord = getCurrentWordPos();
					literalCount = 1;
				}
				pushBack(literal);
			} else {
				if (!isSparse && Long.bitCount(literal) <= NB_POSITIONS && !fillBit) {
					// first try to be encoded as a sparse Fill-Word
					buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForZeroFillWord(literal);
					isSparse = true;
				} else if (!isSparse && fillBit && Long.bitCount(literal) >= WORD_BIT_SIZE
						- NB_POSITIONS) {
					// second try to be encoded as a sparse Fill-Word (using
					// ones as filling bits)
					buffer[lastFillWord] |= SPARSE_BIT | QFSBitmap.buildPositionListForOneFillWord(literal);
					isSparse = true;
				} else {
					// otherwise we add a new Literal-Word after the Fill-Word
					buffer[lastFillWord] |= INCR_LITERAL_COUNT;
					pushBack(literal);
					isFill = false;
					literalCount = 1;
				}
			}
			wordsAdded++;
		}

		@Override
		protected void appendStreamOfTrueLiterals(final long[] data, int start, int number) {
			this._appendZeroFillWord();
			super.appendStreamOfTrueLiterals(data, start, number);
		}

		@Override
		protected void appendTrueLiteral(final long literal) {
			super.appendTrueLiteral(literal);
		}

		@Override
		protected long appendSparseFillWord(final QFSRun run) {
			this._appendZeroFillWord();
			return super.appendSparseFillWord(run);
		}

		@Override
		protected void appendFillWord(final int length, final boolean fill) {
			// A ones fill must follow the pending zeros, so they are written first.
			if (fill) { // ones fill-word: write the pending zeros first
				this._appendZeroFillWord();
				super.appendFillWord(length, fill);
				return;
			}
			// it is a zero-fill word
			this.zeroFillLength += length;
			return;
		}
	}

	protected static QFSBitmap createEmpty() {
		// Three words hold the two header words and the first encoded word.
		return new QFSBitmap(MIN_BUFFER_SIZE);
	}
}
