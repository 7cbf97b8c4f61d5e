package com.selsaren.bitmap.impl;

/**
 * QFSRun decodes the run buffer inside a QFSBitmap.
 * 
 */
public class QFSRun {

	/** The backing buffer */
	final long[] buffer;

	/** The index of the last run word in the buffer */
	private final int lastFillWord;

	/** There is still data to decompress*/
	boolean hasMoreWords;

	/** The current index in the buffer */
	public int pos;
	
	/** The current word in the buffer */
	long currentWord;

	/** The current fill pattern*/
	boolean fillBit;
	
	/** The index of the next run word */
	protected int nextFill;
	
	/** The next literal words */
	int nextLiteral;
	
	/** The number of remaining literal words in the current run */
	int literalCount;
	
	/** The number of remaining words in the current run */
	protected long runSize;
	
	/** The current word has a sparse definition (ie only one active bit) */
	boolean isSparse;
	
	/** The current word is a fill word */
	boolean isFill;
	
	/** The number of fill words remaining */
	int fillLength;

	/**
	 * Constructor
	 * 
	 * @param buffer
	 * @param startPos
	 * @param lastFillWord
	 */
	public QFSRun(final long[] buffer, final int startPos, final int lastFillWord) {
		super();
		this.buffer = buffer;
		this.pos = startPos;
		this.lastFillWord = lastFillWord;

		// Reading buffer[2] assumes the buffer holds at least three words; a zero there marks the
		// whole run buffer as empty regardless of the start position.
		this.hasMoreWords = this.buffer[2] != 0 && pos <= lastFillWord;

		// decode runs even when hasMoreWords is false, so startPos must still index a valid word
		// of the buffer.
		decode();
	}
	
	/**
	 * Read current word encoding:
	 * bit 63 is the fill bit, bit 62 the sparse flag,
	 * bits 22 to 41 the literal count and bits 0 to 21 the fill length.
	 */
	private void decode() {
		currentWord = buffer[pos];
		
		// A word counts as a fill only when its fill length field is non-zero; the fill bit alone
		// does not make it a fill.
		isFill = (currentWord & 0x3fffffL) != 0;
		isSparse = (currentWord & 0x4000000000000000L) != 0;
		// The mask keeps bits 22 to 43, so this literal count can hold up to 22 bits; for example
		// the word 0x0000000000C00005 gives literalCount 3 and fillLength 5.
		literalCount = (int) ( (currentWord & 0xfffffc00000L) >>> 22 );
		fillLength = (int) (currentWord & 0x3fffffL);
		fillBit = (currentWord & 0x8000000000000000L) != 0;
		
		nextLiteral = pos+1;
		// Literal words follow their run word directly, so the next run word sits one past the
		// last literal.
		nextFill = pos + 1 + literalCount;
		
		// The sparse word adds exactly one to the run size; with fillLength 5, literalCount 3 and
		// the sparse bit set, runSize is 9.
		runSize = fillLength + literalCount + ((currentWord & 0x4000000000000000L) >>> 62L);
		
	}

	/**
	 * Discard the given number of words, moving across runs when needed.
	 * @param n
	 */
	protected void discard(long n) {
		// Whole runs are consumed first; once n falls inside a run, the words are taken from the
		// fill, then the sparse word, then the literals, in that order.
		do {
			if(n >= this.runSize) {
				n -= this.runSize;
				this.pos = this.nextFill;
				// no more words!
				if(this.pos > this.lastFillWord) {
					this.hasMoreWords = false;
					this.isSparse = false; // discard removes also sparse
					// Clearing these keeps later calls from producing fill or sparse words once
					// the buffer is exhausted.
					this.fillLength = 0;
					break;
				}
				decode();
			} else {
				if(this.fillLength >= n) {
					this.fillLength = (int) (this.fillLength - n);
					this.runSize -= n;
					if(this.fillLength == 0 && !this.isSparse) {
						if(literalCount > 0) {
							this.isFill = false;
						} else {
							safeNextRun();
						}
					}
				} else {
					this.runSize -= this.fillLength;
					n -= this.fillLength;
					// remove fill
					this.fillLength = 0;
					this.isFill = false;
					if (this.isSparse) {
						n--;
						this.runSize--;
						this.isSparse = false;
						
					}

					// Now discard remaining in literals
					this.literalCount = (int) (this.literalCount - n);
					this.runSize -= n;
					this.nextLiteral += n;
				}
				break; // done !
			}
		} while(n != 0);
	}

	/**
	 * Removes one word in the same order as getWord (fill, then sparse, then literal) without
	 * producing it; runSize must be positive on entry.
	 */
	protected void discardOne() {
		this.runSize--;
		if (runSize == 0) {
			safeNextRun();
		} else if (fillLength > 0) {
			fillLength--;
			if (fillLength == 0 && !isSparse && literalCount > 0) {
				isFill = false;
			}
		} else if (isSparse) {
			isFill = false; 
			isSparse = false;
		} else {
			literalCount--;
			nextLiteral++;
		}
	}
	

	/**
	 * Keeps only the literals of the current run; with no literals, it moves to the next run or
	 * marks the end.
	 */
	protected void discardFillAndSparse() {
		//-- We discard the fill & sparse parts of the current run
		
		// Check if the literal are empty, so it will be a run skip
		if(literalCount == 0) {
			runSize = 0; // discard all
			safeNextRun();
			
		} else {
			// Else only the literals remain
			runSize = this.literalCount;
			isFill = false;
			isSparse = false;
			fillLength = 0;
		}

	}

	/**
	 * Discard the rest of the current fill
	 */
	protected void discardFill() {
		// Keep the sparse word, drop the fill
		if (isSparse) {
			// The sparse word stays in the run, so only the fill length leaves runSize.
			runSize -= fillLength;
			fillLength = 0;
		} else {
			if (literalCount == 0) {
				runSize = 0; // discard all
				safeNextRun();
			} else {
				runSize = this.literalCount;
				isFill = false;
				isSparse = false;
				fillLength = 0;
			}
		}
	}

	/**
	 * Return true when there is more runs to decompress
	 * @return boolean
	 */
	public boolean hasNextRun() {
		return nextFill <= lastFillWord;
	}

	/**
	 * {@link #hasNextRun()} needs to be called before it to check if some words exist
	 */
	public void nextRun() {
		// No bounds check here; past lastFillWord, decode reads a word that belongs to no run, or
		// throws.
		pos = nextFill;
		decode();
	}
	
	/**
	 * Same as nextRun, but at the end it marks the decoder exhausted instead of reading past
	 * lastFillWord.
	 */
	protected void safeNextRun() {
		if (nextFill <= lastFillWord) {
			pos = nextFill;
			decode();
		} else {
			hasMoreWords = false;
			isSparse = false;
			fillLength = 0;
		}
	}
	
	protected long getSparseLiteral() {
		return QFSBitmap.getSparseLiteral(currentWord);
	}

	/**
	 * return one word from the current run
	 * @return long
	 */
	protected long getWord() {
		// runSize is decremented even on the path that returns 0, so calling this on an empty run
		// drives runSize negative.
		--runSize;
		
		long word;
		if (fillLength > 0) {
			// A fill yields an all-ones word for fill bit 1 and an all-zero word otherwise.
			word = fillBit ? -1L : 0;
			fillLength--;
			if (fillLength == 0) {
				if (!isSparse) {
					if (literalCount > 0) {
						isFill = false;
					} else {
						safeNextRun(); // fill end
					}
				}
			}
		} else if (isSparse) {
			word = getSparseLiteral();
			if (literalCount == 0) {
				safeNextRun();
			} else {
				isFill = false;
				isSparse = false;
			}
		} else {
			if (literalCount > 0) {
				word = buffer[nextLiteral];
				literalCount--;
				nextLiteral++;
				if (literalCount == 0) {
					safeNextRun(); // literal end
				}
			} else {
				// no literal left
				return 0;
			}
		}
		
		return word;
	}

	
	/**
	 * Return true if there is at least one word after the current fill
	 * @return boolean
	 */
	protected boolean hasMoreWordAfterFill() {
		// pos < lastFillWord means another run word follows, even when the current run ends with
		// its fill.
		return pos < lastFillWord || isSparse || literalCount != 0;
	}

	/**
	 * @param n
	 * @return boolean true if the end of the buffer was reached
	 */
	protected boolean discard2(long n) {
		while(n >= runSize) {
			pos = nextFill;
			n -= runSize;
			
			// no more words!
			if(nextFill > lastFillWord) {
				return true;
			}
			decode();
			
			if(n == 0) {
				return false;
			}
		}
		if(fillLength >= n) {
			fillLength = (int) (fillLength - n);
			runSize -= n;
			
			if(fillLength == 0) {
				// When the fill runs out, the run is still a fill only if a sparse word remains.
				isFill = isSparse;
			}
		} else {
			runSize -= fillLength;
			n -= fillLength;
			
			// remove fill
			fillLength = 0;
			isFill = false;
			if (isSparse) {
				n--;
				runSize--;
				isSparse = false;
				
			}
			
			// Now discard remaining in literals
			this.literalCount = (int) (this.literalCount - n);
			runSize -= n;
			nextLiteral += n;
			
		}
		return false;
	}
	
	@Override
	public String toString() {
		
		final String lineSeparator = System.getProperty("line.separator");

		final StringBuffer strBuf = new StringBuffer();

		strBuf.append("currentWord 0x"+Long.toHexString(this.buffer[pos]));
		if (isFill && fillLength == 0 && !isSparse) {
			strBuf.append(lineSeparator);
			strBuf.append("#ERROR with isFill");
		}
		// Consistency check: runSize must always equal fill plus literals plus one for a sparse
		// word.
		if (fillLength+literalCount+(isSparse?1:0) != runSize) {
			strBuf.append(lineSeparator);
			strBuf.append("#ERROR with runSize");
		}
		
		
		strBuf.append(lineSeparator);
		if (isFill) {
			strBuf.append((fillBit ? "1" : "0") + "-fill");
		} else {
			strBuf.append("isFill 	= " + isFill);
		}
		strBuf.append(lineSeparator);
		strBuf.append("isSparse = " + isSparse);
		strBuf.append(lineSeparator);
		strBuf.append("runSize 	= " + runSize);
		strBuf.append(lineSeparator);
		strBuf.append("fillLength 	= " + fillLength);
		strBuf.append(lineSeparator);
		strBuf.append("literalCount = " + (literalCount ));
		
		strBuf.append(lineSeparator);
		strBuf.append("pos 	= " + pos);
		strBuf.append(lineSeparator);
		strBuf.append("nextLiteral = " + nextLiteral);
		strBuf.append(lineSeparator);
		// Derived from the literal cursor, so after partial discards this can differ from the
		// field nextFill.
		strBuf.append("nextFill = " + (nextLiteral + literalCount)+" (end = "+lastFillWord+")");
		
		
		strBuf.append(lineSeparator);
		strBuf.append("hasMoreWords 	= " + hasMoreWords);
		
		

		return strBuf.toString();
	}

	
}
