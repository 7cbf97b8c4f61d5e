/*
 * Computes the AND and OR of run-length-encoded QFSBitmap instances by walking their runs in step
 * instead of expanding them to bits. Each multi-bitmap walk keeps one QFSRun per input and repeats
 * a round: classify the iterators' current runs as zero fill, ones fill, sparse word plus
 * literals, or plain literals; pick a span of words that all inputs can handle the same way; emit
 * that span; then advance every iterator by it with discard2. The AND walks stop at the first
 * iterator whose discard2 returns true. lightOr instead drops such iterators and continues until
 * all have finished. Bits are addressed as word index times 64 plus the bit position in the word.
 */
package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains methods for performing logical operations (AND, OR)
 * on RunLength-Encoded bitmaps without decoding them.
 */
public class FastLogical {

    /** Long to identify zeros in runs */
    public static final long ZEROES = 0L;

    /** Long to identify ones in runs */
    public static final long ONES = 0xFFFFFFFFFFFFFFFFL;

    /** longs with a single bit set */
    public static long[] SINGLE_BIT_LONGS = { 0x01L, 0x02L, 0x04L, 0x08L, 0x10L, 0x20L, 0x40L, 0x80L, 0x100L, 0x200L, 0x400L, 0x800L,
        0x1000L, 0x2000L, 0x4000L, 0x8000L, 0x10000L, 0x20000L, 0x40000L, 0x80000L, 0x100000L, 0x200000L, 0x400000L, 0x800000L,
        0x1000000L, 0x2000000L, 0x4000000L, 0x8000000L, 0x10000000L, 0x20000000L, 0x40000000L, 0x80000000L, 0x100000000L, 0x200000000L,
        0x400000000L, 0x800000000L, 0x1000000000L, 0x2000000000L, 0x4000000000L, 0x8000000000L, 0x10000000000L, 0x20000000000L,
        0x40000000000L, 0x80000000000L, 0x100000000000L, 0x200000000000L, 0x400000000000L, 0x800000000000L, 0x1000000000000L,
        0x2000000000000L, 0x4000000000000L, 0x8000000000000L, 0x10000000000000L, 0x20000000000000L, 0x40000000000000L, 0x80000000000000L,
        0x100000000000000L, 0x200000000000000L, 0x400000000000000L, 0x800000000000000L, 0x1000000000000000L, 0x2000000000000000L,
        0x4000000000000000L, 0x8000000000000000L };

    /**
     * Equal to 63. It is the largest list size naiveOr ORs without interruption checks, and the
     * mask that makes interruptibleNaiveOr check on every 64th step (i = 63, 127, ...).
     */
    protected static final int INTERRUPTION_MASK = 0b111111;

    /**
     * AND operation on multiple bitmaps.
     * @param procedure IMatchProcedure to be called for each true bit
     * @param bitmaps QFSBitmap varargs
     */
    public static final void and(IMatchProcedure procedure, QFSBitmap... bitmaps) {
        // Streams the intersection to the procedure in ascending bit order, and a false return
        // from match stops the walk at once. With no bitmaps nothing is reported; with one, that
        // bitmap's own bits are reported.
        int readersCount = bitmaps.length;

        if (readersCount > 1) {
            QFSRun[] runIterators = new QFSRun[readersCount];
            for (int i = 0; i < readersCount; ++i) {
                // Any empty input makes the intersection empty, so nothing is reported; this is
                // checked before the remaining iterators are created.
                if (bitmaps[i].isEmpty()) {
                    return;
                }
                runIterators[i] = bitmaps[i].getRunIterator();
            }

            // Kind of each iterator's current run for this round: 0 for plain literals, 1 for a
            // ones fill, -1 for a sparse word followed by buffered literals. Entries are only set
            // for iterators visited before a zero fill ends the scan, and are only read when no
            // zero fill was found.
            int literalTypes[] = new int[readersCount];

            // Scratch words for the round's AND; it starts at 64 and is replaced by a larger array
            // when a span exceeds it, never shrinking.
            long[] andLiterals = new long[64];
            // Word index of the first word of the current span, so reported bit numbers are
            // bitIndex * 64 + bit.
            int bitIndex = 0;
            while (true) {
                int maxZeroesFill = 0;
                int minLiteralsCount = Integer.MAX_VALUE;
                int minOnesFill = 0;

                // Scans from the last iterator down: maxZeroesFill ends as the longest zero fill,
                // minLiteralsCount as the span length capped by each non-zero run, and minOnesFill
                // as the number of iterators in a non-empty ones fill.
                for (int i = readersCount - 1; i >= 0; --i) {
                    // A fill of length 0 is treated as a sparse run and falls to the sparse case
                    // below, the same as a zero-length ones fill.
                    if (runIterators[i].isFill & !runIterators[i].fillBit) {
                        // Zeroes fill
                        if (runIterators[i].fillLength > 0) {
                            // stop here
                            maxZeroesFill = runIterators[i].fillLength;
                            // need to count zeroes for ones too !
                            i--;
                            // The first zero fill ends classification, because ANDing with zeros
                            // gives zeros, so only the longest zero fill among the lower-indexed
                            // iterators still matters; higher indices were already seen and were
                            // not zero fills.
                            for (; i >= 0; --i) {
                                if ((runIterators[i].isFill & !runIterators[i].fillBit) && runIterators[i].fillLength > maxZeroesFill) {
                                    maxZeroesFill = runIterators[i].fillLength;
                                }
                            }
                            break;
                        }
                        // sparse
                        literalTypes[i] = -1;
                        if (runIterators[i].literalCount < minLiteralsCount) {
                            // A sparse run covers its sparse word plus literalCount buffered
                            // literals, hence the + 1; for example, literalCount 3 gives a span of
                            // 4 words.
                            minLiteralsCount = runIterators[i].literalCount + 1;
                        }
                    } else {
                        // Ones fill
                        if (runIterators[i].isFill) {
                            if (runIterators[i].fillLength != 0) {
                                // Counts this iterator toward the all-ones case and caps the span
                                // at its fill length, so the round never runs past the end of this
                                // fill.
                                minOnesFill++;
                                if (runIterators[i].fillLength < minLiteralsCount) {
                                    minLiteralsCount = runIterators[i].fillLength;
                                }
                                literalTypes[i] = 1;
                                continue;
                            }
                            // sparse
                            literalTypes[i] = -1;
                            if (runIterators[i].literalCount < minLiteralsCount) {
                                minLiteralsCount = runIterators[i].literalCount + 1;
                            }
                            continue;
                        }
                        // Literals
                        literalTypes[i] = 0;
                        if (runIterators[i].literalCount < minLiteralsCount) {
                            // Plain literals cap the span at the number of buffered literals left
                            // in this run.
                            minLiteralsCount = runIterators[i].literalCount;
                        }
                    }
                }

                // Example: a 5-word zero fill in one bitmap and 3 literals in another skip 5 words
                // in both and report nothing, since no bit in those words is set in every input.
                if (maxZeroesFill > 0) {
                    int i = 0;
                    for (; i < readersCount; ++i) {
                        // A true result from discard2 is treated as that input being exhausted,
                        // which ends the intersection.
                        if (runIterators[i].discard2(maxZeroesFill)) {
                            return;
                        }
                    }
                    bitIndex += maxZeroesFill;
                    continue;
                } else if (minOnesFill == readersCount) {
                    // Every input is in a ones fill, so all 64 bits of each word in the shortest
                    // fill match; fills of 4 and 7 words at bitIndex 10 report bits 640 through
                    // 895.
                    for (int j = 0; j < minLiteralsCount; ++j) {
                        for (int p = 0; p < 64; ++p) {
                            if (!procedure.match((bitIndex + j) * 64 + p)) {
                                return;
                            }
                        }
                    }
                    int i = 0;
                    for (; i < readersCount; ++i) {
                        if (runIterators[i].discard2(minLiteralsCount)) {
                            return;
                        }
                    }
                    bitIndex += minLiteralsCount;
                } else {
                    // Mixed round: at least one input has literal words, so the span is combined
                    // word by word.
                    if (andLiterals.length < minLiteralsCount) {
                        andLiterals = new long[minLiteralsCount];
                    }
                    // Starting from all ones makes ones-fill iterators (type 1) neutral, so they
                    // are not visited below.
                    Arrays.fill(andLiterals, 0, minLiteralsCount, ONES);

                    for (int i = 0; i < readersCount; ++i) {
                        if (literalTypes[i] == 0) {
                            // nextLiteral is the position of the run's next literal in the
                            // iterator's buffer; it is only read here, and discard2 moves it
                            // afterwards.
                            int idx = runIterators[i].nextLiteral;
                            long[] buffer = runIterators[i].buffer;

                            for (int k = 0; k < minLiteralsCount; ++k) {
                                andLiterals[k] &= buffer[idx++];
                            }

                        } else if (literalTypes[i] < 0) {
                            int idx = runIterators[i].nextLiteral;
                            long[] buffer = runIterators[i].buffer;

                            // The sparse word is only fetched while word 0 can still change; the
                            // following minLiteralsCount - 1 words come from the buffer.
                            if (andLiterals[0] != 0) {
                                andLiterals[0] &= runIterators[i].getSparseLiteral();
                            }

                            for (int k = 1; k < minLiteralsCount; ++k) {
                                andLiterals[k] &= buffer[idx++];
                            }

                        }
                    }
                    for (int j = 0; j < minLiteralsCount; ++j) {
                        long val = andLiterals[j];

                        // cnt counts the set bits still to report, so the scan over k stops at the
                        // highest one; val = 0b1010 reports bitIndex*64+1 and bitIndex*64+3, then
                        // breaks at k = 3.
                        if (val != 0L) {
                            int cnt = Long.bitCount(val);
                            for (int k = 0; k < 64; ++k) {
                                if ((QFSBitmap.SINGLE_BIT_LONGS[k] & val) != 0L) {
                                    cnt--;
                                    if (!procedure.match(bitIndex * 64 + k)) {
                                        return;
                                    }
                                    if (cnt == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Advanced once per word, so bitIndex already points past the span when
                        // the iterators are moved below.
                        bitIndex++;
                    }

                    int i = 0;
                    for (; i < readersCount; ++i) {
                        if (runIterators[i].discard2(minLiteralsCount)) {
                            return;
                        }
                    }
                }
            }
        } else if (readersCount == 1) {
            // With a single input its bits are the result, so reporting is handed to forEachBit.
            bitmaps[0].forEachBit(procedure);
        }
    }

    /**
     * AND operation on multiple bitmaps.
     * @param bitmaps QFSBitmap varargs
     * @return the resulting QFSBitmap
     */
    public static final QFSBitmap and(QFSBitmap... bitmaps) {
        // Builds the intersection as a new bitmap through the AND builder, using the same round
        // structure as the procedure version. No inputs give an empty bitmap, a single input gives
        // a clone, and an empty input returns before the remaining iterators are created.
        QFSBitmap result = new QFSBitmap();

        int readersCount = bitmaps.length;

        if (readersCount > 1) {
            QFSRun[] runIterators = new QFSRun[readersCount];
            for (int i = 0; i < readersCount; ++i) {
                if (bitmaps[i].isEmpty()) {
                    return result;
                }
                runIterators[i] = bitmaps[i].getRunIterator();
            }

            int literalTypes[] = new int[readersCount];

            long[] andLiterals = new long[64];

            // The builder writes into result; finish is called on every exit from the loop, which
            // only ends through a return.
            QFSBitmap.QFSBitmapAndBuilder writer = result.getAndBuilder();
            while (true) {
                int maxZeroesFill = 0;
                int minLiteralsCount = Integer.MAX_VALUE;
                int minOnesFill = 0;
                for (int i = readersCount - 1; i >= 0; --i) {
                    if (runIterators[i].isFill & !runIterators[i].fillBit) {
                        // Zeroes fill
                        if (runIterators[i].fillLength > 0) {
                            // stop here
                            maxZeroesFill = runIterators[i].fillLength;
                            // need to count zeroes for ones too !
                            i--;
                            for (; i >= 0; i--) {
                                if ((runIterators[i].isFill & !runIterators[i].fillBit) && runIterators[i].fillLength > maxZeroesFill) {
                                    maxZeroesFill = runIterators[i].fillLength;
                                }
                            }
                            break;
                        } else {
                            // sparse
                            literalTypes[i] = -1;
                            if (runIterators[i].literalCount < minLiteralsCount) {
                                minLiteralsCount = runIterators[i].literalCount + 1;
                            }
                        }
                    } else {
                        // Ones fill
                        if (runIterators[i].isFill) {
                            if (runIterators[i].fillLength != 0) {
                                minOnesFill++;
                                if (runIterators[i].fillLength < minLiteralsCount) {
                                    minLiteralsCount = runIterators[i].fillLength;
                                }
                                literalTypes[i] = 1;
                            } else {
                                // sparse
                                literalTypes[i] = -1;
                                if (runIterators[i].literalCount < minLiteralsCount) {
                                    minLiteralsCount = runIterators[i].literalCount + 1;
                                }
                            }
                        } else {
                            // Literals
                            literalTypes[i] = 0;
                            if (runIterators[i].literalCount < minLiteralsCount) {
                                minLiteralsCount = runIterators[i].literalCount;
                            }
                        }
                    }
                }

                if (maxZeroesFill > 0) {
                    int i = 0;
                    for (; i < readersCount; ++i) {
                        // When an input ends inside the zero fill, the result is finished before
                        // the fill is appended, so trailing zero words are not written.
                        if (runIterators[i].discard2(maxZeroesFill)) {
                            writer.finish();
                            return result;
                        }
                    }
                    // After the skip, the span is recorded as zero words so that later bits keep
                    // their positions.
                    writer.appendZeroFillWord(maxZeroesFill);
                } else if (minOnesFill == readersCount) {
                    // The ones fill is appended before discarding, so it is kept even if an input
                    // ends on its last word.
                    writer.appendFillWord(minLiteralsCount, true);
                    int i = 0;
                    for (; i < readersCount; ++i) {
                        if (runIterators[i].discard2(minLiteralsCount)) {
                            writer.finish();
                            return result;
                        }
                    }
                } else {
                    if (andLiterals.length < minLiteralsCount) {
                        andLiterals = new long[minLiteralsCount];
                    }
                    // ONES is neutral for AND, so ones-fill inputs (type 1) need not be read.
                    Arrays.fill(andLiterals, 0, minLiteralsCount, ONES);

                    for (int i = 0; i < readersCount; ++i) {
                        if (literalTypes[i] == 0) {
                            int idx = runIterators[i].nextLiteral;
                            long[] buffer = runIterators[i].buffer;

                            for (int k = 0; k < minLiteralsCount; ++k) {
                                andLiterals[k] &= buffer[idx++];
                            }
                        } else if (literalTypes[i] < 0) {
                            int idx = runIterators[i].nextLiteral;
                            long[] buffer = runIterators[i].buffer;

                            if (andLiterals[0] != 0) {
                                andLiterals[0] &= runIterators[i].getSparseLiteral();
                            }

                            for (int k = 1; k < minLiteralsCount; ++k) {
                                andLiterals[k] &= buffer[idx++];
                            }
                        }
                    }

                    // Copies the span into the builder eight words per pass while at least eight
                    // remain, then one at a time; 19 words take two passes of eight and three
                    // single appends.
                    int literalsCount = minLiteralsCount;

                    int j = 0;
                    while (literalsCount >> 3 != 0) {
                        writer.appendLiteralForAnd(andLiterals[j]);
                        writer.appendLiteralForAnd(andLiterals[j + 1]);
                        writer.appendLiteralForAnd(andLiterals[j + 2]);
                        writer.appendLiteralForAnd(andLiterals[j + 3]);
                        writer.appendLiteralForAnd(andLiterals[j + 4]);
                        writer.appendLiteralForAnd(andLiterals[j + 5]);
                        writer.appendLiteralForAnd(andLiterals[j + 6]);
                        writer.appendLiteralForAnd(andLiterals[j + 7]);

                        literalsCount -= 8;
                        j += 8;
                    }

                    while (literalsCount != 0) {
                        writer.appendLiteralForAnd(andLiterals[j++]);
                        literalsCount--;
                    }
                    int i = 0;
                    for (; i < readersCount; ++i) {
                        if (runIterators[i].discard2(minLiteralsCount)) {
                            writer.finish();
                            return result;
                        }
                    }
                }
            }
        } else if (readersCount == 1) {
            // A single input is returned as a clone, so the caller can change the result without
            // touching the input.
            return bitmaps[0].clone();
        }
        // readersCount == 0
        return result;
    }

    /**
     * OR on many QFSBitmap.
     * @param bitmaps list of QFSBitmap instances.
     * @return a new QFSBitmap which is the result of the OR operation on the
     *         given bitmaps.
     */
    public static final QFSBitmap or(List<? extends QFSBitmap> bitmaps) {
        // Delegates to naiveOr; lightOr is a separate entry point that is not used here.
        return naiveOr(bitmaps);
    }

    /**
     * Naive OR of a list of QFSBitmap instances. Simply instantiate a growing
     * result bitmap and OR it with each bitmap of the list.
     * @param bitmaps a list of QFSBitmap.
     * @return the result of the OR on each bitmap of the given list.
     */
    public static final QFSBitmap naiveOr(List<? extends QFSBitmap> bitmaps) {
        // Picks a strategy by list size: 0 gives a new bitmap built with size argument 3, 1 a
        // clone, 2 one pairwise or, up to 63 the unchecked loop, and more than that the loop with
        // interruption checks.
        int numBitmaps = bitmaps.size();
        QFSBitmap res;
        if (numBitmaps == 0) {
            res = new QFSBitmap(3);
        } else if (numBitmaps == 1) {
            res = bitmaps.get(0).clone();
        } else if (numBitmaps == 2) {
            res = bitmaps.get(0).or(bitmaps.get(1));
        } else if (numBitmaps <= INTERRUPTION_MASK) {
            res = quickNaiveOr(bitmaps, numBitmaps);
        } else {
            res = interruptibleNaiveOr(bitmaps, numBitmaps);
        }
        return res;
    }

    /**
     * Naive OR of a list of QFSBitmap instances. Simply instantiate a growing
     * result bitmap and OR it with each bitmap of the list.
     * @param bitmaps a list of QFSBitmap.
     * @param numBitmaps number of bitmaps to OR.
     * @return the result of the OR on each bitmap of the given list.
     */
    protected static final QFSBitmap quickNaiveOr(List<? extends QFSBitmap> bitmaps, int numBitmaps) {

        // Needs at least three bitmaps, which naiveOr ensures. Two bitmaps hold the running result
        // and a scratch target. Each step clears the scratch one, writes tmpRes2 OR the next
        // bitmap into it through the three-argument or, then swaps the two, so only the first two
        // results are newly allocated.
        QFSBitmap tmpRes1 = bitmaps.get(0).or(bitmaps.get(1));
        QFSBitmap tmpRes2 = tmpRes1.or(bitmaps.get(2));

        for (int i = 3; i < numBitmaps; ++i) {
            tmpRes1.clear();
            tmpRes2.or(bitmaps.get(i), tmpRes1);
            QFSBitmap tmp = tmpRes1;
            tmpRes1 = tmpRes2;
            tmpRes2 = tmp;
        }

        // After the last swap tmpRes2 holds the newest result; with exactly three bitmaps the loop
        // is skipped and it is the OR of all three.
        return tmpRes2;
    }

    /**
     * Naive OR of a list of QFSBitmap instances. Simply instantiate a growing
     * result bitmap and OR it with each bitmap of the list.
     * Also check for interruption.
     * @param bitmaps a list of QFSBitmap.
     * @param numBitmaps number of bitmaps to OR.
     * @return the result of the OR on each bitmap of the given list.
     */
    protected static final QFSBitmap interruptibleNaiveOr(List<? extends QFSBitmap> bitmaps, int numBitmaps) {
        // The interruptor is looked up once for the whole call.
        IInterruptor interruptor = CancellationUtils.getCurrentInterruptor();
        QFSBitmap tmpRes1 = bitmaps.get(0).or(bitmaps.get(1));
        QFSBitmap tmpRes2 = tmpRes1.or(bitmaps.get(2));

        for (int i = 3; i < numBitmaps; ++i) {
            tmpRes1.clear();
            tmpRes2.or(bitmaps.get(i), tmpRes1);
            QFSBitmap tmp = tmpRes1;
            tmpRes1 = tmpRes2;
            tmpRes2 = tmp;

            // Checks only on every 64th step (i = 63, 127, ...), which keeps the cost of checking
            // low on long lists.
            if ((i & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
                interruptor.checkInterruption();
            }
        }

        return tmpRes2;
    }

    /**
     * OR on many QFSBitmap.
     * @param bitmaps list of QFSBitmap instances.
     * @return a new QFSBitmap which is the result of the OR operation on the
     *         given bitmaps.
     */
    public static final QFSBitmap lightOr(List<? extends QFSBitmap> bitmaps) {
        // Streams the union through the builder without the pairwise temporaries naiveOr creates.
        // Empty inputs are skipped up front and len counts the rest; an iterator is set to null
        // once discard2 reports it done, and the loop runs until all len are done. If no input is
        // non-empty, the loop is skipped and an empty, finished result is returned.
        int readersCount = bitmaps.size();

        if (readersCount > 1) {
            QFSRun[] runIterators = new QFSRun[readersCount];
            // Result size argument is the largest input buffer length, with a minimum of 3.
            int maxBufferSz = 3;
            int len = 0;
            for (int i = 0; i < readersCount; ++i) {
                QFSBitmap bm = bitmaps.get(i);
                if (!bm.isEmpty()) {
                    if (bm.buffer.length > maxBufferSz) {
                        maxBufferSz = bm.buffer.length;
                    }
                    runIterators[len++] = bm.getRunIterator();
                }
            }
            QFSBitmap result = new QFSBitmap(maxBufferSz);
            int finishedRuns = 0;

            int literalTypes[] = new int[len];

            long[] orLiterals = new long[64];
            QFSBitmap.QFSBitmapBuilder writer = result.getBuilder();
            while (finishedRuns != len) {
                int maxOnesFill = 0;
                int minLiteralsCount = Integer.MAX_VALUE;
                int maxZeroesFill = 0;
                for (int i = len - 1; i >= 0; --i) {
                    if (runIterators[i] == null) {
                        continue;
                    }

                    // Mirrors the AND scan with the roles swapped: a ones fill in any input makes
                    // that whole span ones, so the first non-empty ones fill ends classification
                    // and the longest ones fill among the remaining iterators is kept.
                    if (runIterators[i].isFill & runIterators[i].fillBit) {
                        // Ones fill
                        if (runIterators[i].fillLength > 0) {
                            // stop here
                            maxOnesFill = runIterators[i].fillLength;
                            // keep the longest ones fill among the remaining runs
                            i--;
                            for (; i >= 0; i--) {
                                if (runIterators[i] == null) {
                                    continue;
                                }
                                if ((runIterators[i].isFill & runIterators[i].fillBit) && runIterators[i].fillLength > maxOnesFill) {
                                    maxOnesFill = runIterators[i].fillLength;
                                }
                            }
                            break;
                        }
                        // sparse
                        literalTypes[i] = -1;
                        if (runIterators[i].literalCount < minLiteralsCount) {
                            minLiteralsCount = runIterators[i].literalCount + 1;
                        }

                    } else {
                        // Zeroes fill
                        if (runIterators[i].isFill) {
                            if (runIterators[i].fillLength != 0) {
                                // Despite its name, maxZeroesFill counts iterators in a non-empty
                                // zero fill, the counterpart of minOnesFill in the AND.
                                maxZeroesFill++;
                                if (runIterators[i].fillLength < minLiteralsCount) {
                                    minLiteralsCount = runIterators[i].fillLength;
                                }
                                literalTypes[i] = 1;
                            } else {
                                // sparse
                                literalTypes[i] = -1;
                                if (runIterators[i].literalCount < minLiteralsCount) {
                                    minLiteralsCount = runIterators[i].literalCount + 1;
                                }
                            }
                        } else {
                            // Literals
                            literalTypes[i] = 0;
                            if (runIterators[i].literalCount < minLiteralsCount) {
                                minLiteralsCount = runIterators[i].literalCount;
                            }
                        }
                    }
                }

                // Every active iterator skips the longest ones fill, and it is appended as ones
                // because at least one input is all ones there.
                if (maxOnesFill > 0) {
                    for (int i = 0; i < len; ++i) {
                        if (runIterators[i] != null && runIterators[i].discard2(maxOnesFill)) {
                            runIterators[i] = null;
                            ++finishedRuns;
                        }
                    }
                    writer.appendOneFillWord(maxOnesFill);
                } else if (maxZeroesFill == len) {
                    writer.appendZeroFillWord(minLiteralsCount);

                    for (int i = 0; i < len; ++i) {
                        if (runIterators[i] != null && runIterators[i].discard2(minLiteralsCount)) {
                            runIterators[i] = null;
                            ++finishedRuns;
                        }
                    }
                } else {
                    if (orLiterals.length < minLiteralsCount) {
                        orLiterals = new long[minLiteralsCount];
                    }
                    // Zero is neutral for OR, so zero-fill iterators (type 1) are not read below.
                    Arrays.fill(orLiterals, 0, minLiteralsCount, 0);

                    for (int i = 0; i < len; ++i) {
                        if (runIterators[i] == null) {
                            continue;
                        }

                        if (literalTypes[i] == 0) {
                            int idx = runIterators[i].nextLiteral;
                            long[] buffer = runIterators[i].buffer;

                            for (int k = 0; k < minLiteralsCount; ++k) {
                                orLiterals[k] |= buffer[idx++];
                            }
                        } else if (literalTypes[i] < 0) {
                            int idx = runIterators[i].nextLiteral;
                            long[] buffer = runIterators[i].buffer;
                            // The sparse word is skipped once word 0 is already all ones, since OR
                            // cannot change it.
                            if (orLiterals[0] != -1L) {
                                orLiterals[0] |= runIterators[i].getSparseLiteral();
                            }
                            for (int k = 1; k < minLiteralsCount; ++k) {
                                orLiterals[k] |= buffer[idx++];
                            }
                        }
                    }
                    // Same eight-at-a-time copy as in the AND builder path.
                    int literalsCount = minLiteralsCount;

                    int j = 0;
                    while (literalsCount >> 3 != 0) {
                        writer.appendLiteral(orLiterals[j]);
                        writer.appendLiteral(orLiterals[j + 1]);
                        writer.appendLiteral(orLiterals[j + 2]);
                        writer.appendLiteral(orLiterals[j + 3]);
                        writer.appendLiteral(orLiterals[j + 4]);
                        writer.appendLiteral(orLiterals[j + 5]);
                        writer.appendLiteral(orLiterals[j + 6]);
                        writer.appendLiteral(orLiterals[j + 7]);

                        literalsCount -= 8;
                        j += 8;
                    }

                    while (literalsCount != 0) {
                        writer.appendLiteral(orLiterals[j++]);
                        literalsCount--;
                    }

                    for (int i = 0; i < len; ++i) {
                        if (runIterators[i] != null && runIterators[i].discard2(minLiteralsCount)) {
                            runIterators[i] = null;
                            ++finishedRuns;
                        }
                    }
                }
            }

            // Finish is called once, after every iterator has ended.
            writer.finish();
            return result;

        } else if (readersCount == 1) {
            // A single input is returned as a clone rather than shared.
            return bitmaps.get(0).clone();
        } else {
            // No bitmaps: a new bitmap with the same size argument 3 that naiveOr uses.
            return new QFSBitmap(3);
        }
    }

}
