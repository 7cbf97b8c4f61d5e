package com.selsaren.multiversion.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IMatchProcedure;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.impl.RangeUnion;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TLongLongMap;

public class SquashUtil {

    /**
     * Maps the endpoints of every range in the {@link IRangeUnion} through the given mapping.
     *
     * @return the union of the strict interiors of the mapped ranges
     */
    public static IRangeUnion mapRanges(IRangeUnion ranges, TLongLongMap mapping) {
        IRangeUnion result = new RangeUnion();

        for (IRangeUnion.Range range : ranges.getRanges()) {
            long mappedLower = mapping.get(range.lower());
            long mappedUpper = mapping.get(range.upper());
            // Both endpoints must be present in the mapping; a missing key would return the
            // no-entry value.
            assert mappedLower > mapping.getNoEntryValue() && mappedUpper > mapping.getNoEntryValue() : mapping + " " + ranges;

            // Only keep the positions strictly between the mapped endpoints, if any
            if (mappedLower < mappedUpper - 1) {
                result.merge(new IRangeUnion.Range(mappedLower + 1L, mappedUpper - 1));
            }
        }

        return result;
    }

    /**
     * Retrieve head in the Transition history linked list.
     *
     * @return latest Transition for this {@link ATransactionalVersion}
     */
    public static <V extends ATransactionalVersion<V, Base, Transaction>, Base extends ITransactionalBase, Transaction extends ITransaction> V getHead(
            V version) {
        ATransactionalVersion.Transition<V> transition = version.getTransition();
        // Follows Transition links until a version with none, which is the latest one.
        while (transition != null) {
            version = transition.getVersion();
            transition = version.getTransition();
        }
        return version;
    }

    public static long getEpoch(IVersion v) {
        // -1 stands for "no version", so a null version compares as older than any real epoch id.
        return v == null ? -1 : v.getEpochId();
    }

    public static int countTrue(ChunkedBitmap marked) {
        // A one-element array lets the anonymous class change the count, as captured locals must
        // be effectively final.
        int[] counter = new int[1];
        marked.forEachBit(new IMatchProcedure() {

            @Override
            public boolean match(long row) {
                counter[0]++;
                return true;
            }
        });
        return counter[0];
    }

    /**
     * Splits a shared {@link ChunkedBitmap} into two pieces based on an index threshold.
     *
     * @param bitmap a NULL-able shared {@link ChunkedBitmap}
     * @param initialSize the number of recordIds (this determines the memory footprint of each split)
     * @param threshold the recordId in [0, initialSize] at which the split occurs
     * @return the result of the split; e.g. if <tt>i</tt> is the split index then the first {@link ChunkedBitmap} will
     * represent all records in [0, i-1] and the second all records in [i, initialSize].
     */
    public static IPair<ChunkedBitmap, ChunkedBitmap> slice(ChunkedBitmap bitmap, int initialSize, int threshold) {
        if (null == bitmap) {
            return new Pair<>(null, null);
        }

        // At either edge the shared bitmap itself is returned as one half and the other half is
        // null, with no copy.
        if (0 == threshold) {
            return new Pair<ChunkedBitmap, ChunkedBitmap>(null, bitmap);
        } else if (initialSize == threshold) {
            return new Pair<ChunkedBitmap, ChunkedBitmap>(bitmap, null);
        }

        final ChunkedBitmap bottom = new ChunkedBitmap(threshold);
        // Rows at or past the threshold are set at their original index, not shifted down by the
        // threshold.
        final ChunkedBitmap top = new ChunkedBitmap(initialSize - threshold);

        bitmap.forEachBit(new IMatchProcedure() {

            @Override
            public boolean match(long row) {
                if (row < threshold) {
                    bottom.set((int) row);
                } else {
                    top.set((int) row);
                }
                return true;
            }
        });

        return new Pair<ChunkedBitmap, ChunkedBitmap>(bottom, top);
    }
}
