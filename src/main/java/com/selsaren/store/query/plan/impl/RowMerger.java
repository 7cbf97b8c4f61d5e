package com.selsaren.store.query.plan.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.List;

/**
 * Utility methods used to merge rows (intersection) from different lists.
 */
public class RowMerger {
    
    /**
     * Return the current row if it is present in the filter.
     * @param row the current row
     * @param filter the filter to use (sorted)
     * @return a new list if the row was found, null otherwise.
     */
    public static TIntArrayList mergeWithFilter(int row, TIntArrayList filter) {
        // A null filter accepts every row. The filter must be sorted for the binary search to be
        // correct.
        if (filter == null || filter.binarySearch(row) >= 0)  {
            // The second constructor argument is the list's no-entry value.
            TIntArrayList result = new TIntArrayList(1, Integer.MIN_VALUE);
            result.add(row);
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Filter the given list of sorted rows with the filter.
     * The filter must be sorted. The resulting list is sorted.
     * If the filter is null, the function simply returns the sorted rows.
     * @param rows the list of rows.
     * @param sortedFilter a sorted list of rows
     * @param limit only return X amount of rows (0 for infinite)
     * @return the filtered list, or the input sorted rows if filter is null.
     */
    public static TIntArrayList mergeWithFilter(TIntArrayList rows, TIntArrayList sortedFilter, int limit) {
    	if (rows == null) {
    		return new TIntArrayList(0);
    	}
    	if (sortedFilter == null) {
    		return limitRows(rows, limit);
    	}
    	int sizeRows = rows.size();
    	int sizeFilter = sortedFilter.size();
    	TIntArrayList filteredRows = new TIntArrayList(Math.min(sizeRows, sizeFilter), Integer.MIN_VALUE);
        // The smaller side is hashed. When rows² exceeds the filter size, the filter is hashed and
        // rows are probed, then the result is sorted again. For example, 3 rows against a 100-row
        // filter probes the sorted filter and needs no sort.
        if (sizeRows * sizeRows > sizeFilter) {
        	rows.forEach(createHashFind(sortedFilter, filteredRows, limit));
            // With a limit, a cut is taken before this sort, so the rows kept are the first ones
            // met in the rows list, not the smallest ones.
            filteredRows.sort();
        } else {
        	sortedFilter.forEach(createHashFind(rows, filteredRows, limit));
        }
        return filteredRows;
    }
    
    /**
     * Create a procedure that put all element that are in the toHash collection inside the result collection
     * @param toHash Collection of element that are going to be put inside an hashed collection
     * @param result the collection to put the element that pass the condition
     * @param limit limit (0 for infinite)
     * @return the procedure
     */
    protected static TIntProcedure createHashFind(TIntCollection toHash, TIntCollection result, int limit) {
    	if (limit == 0) {
        	return new HashFind(new TIntHashSet(toHash), result);
    	} else {
    		return new LimitHashFind(new TIntHashSet(toHash), result, limit);
    	}
    }
    
    /**
     * Limit a TIntArrayList if it is longer than a specified limit (will remove all element over the set limit)
     * <br>
     * If there is no necessity to limit the collection, the collection will be returned without any copy 
     * @param rows the Collection to limit
     * @param limit the limit to apply (0 for infinite)
     * @return the collection limited
     */
    protected static TIntArrayList limitRows(TIntArrayList rows, int limit) {
    	if (limit == 0 || rows.size() <= limit) {
    		return rows;
    	} 
		// The result may share storage with the input, depending on what subList returns.
		return asArrayList(rows.subList(0, limit));
    }
    
    /**
     * Always return a TIntArrayList : If the collection pass as an argument is already a TIntArrayList, it will be transtyped
     * and returned (no copy will be made).
     * Otherwise a copy as TIntArrayList will be created and returned.
     * @param il a TIntList or a TIntCollection
     * @return the TIntList or a copy of the collection built as a TIntArrayList
     */
    protected static TIntArrayList asArrayList(TIntCollection il) {
    	if (il instanceof TIntArrayList) {
    		return (TIntArrayList) il;
    	}
		return new TIntArrayList(il);
    }
    
    /**
     * Merge a sorted list with an unsorted Set for rows
     * @param sortedRows rows to filter out
     * @param hashedRows rows used to filtered out 
     * @return the sorted list holding all common element or null if the sets have no common elements
     */
    public static TIntArrayList mergeWithHashed(TIntList sortedRows,  TIntHashSet hashedRows) {
        if (sortedRows == null || hashedRows == null) {
            return null;
        }
        
        TIntArrayList sortedResult = new QIntArrayList();
        sortedRows.forEach(new HashFind(hashedRows, sortedResult));
        // An empty intersection is reported as null, not as an empty list, and callers must check
        // for it.
        return sortedResult.isEmpty() ? null : sortedResult;
    }
    
    
    /**
     * Merge and sort columns. The columns are assumed to be sorted already.
     * @param columns an array list of sorted columns
     * @return the merged sorted list (the input column itself if there is only one)
     */
    public static TIntArrayList mergeSort(List<TIntArrayList> columns) {
        return mergeSorted(columns.toArray(new TIntArrayList[columns.size()]));
    }

    /**
     * Merge the specified sorted arrays. The input are assumed to be sorted
     * (if this is not the case, then the output list is not necessarily sorted). 
     * @param columns an array list of sorted columns
     * @return the merged sorted list (the input column itself if there is only one)
     */
    @SuppressWarnings("resource")
	public static TIntArrayList mergeSorted(TIntArrayList... columns) {
        int columnCnt = columns.length;
        
        // Zero columns falls through past these branches to the heap-style merge below, which then
        // works with no input and returns an empty list.
        if (columnCnt == 1) {
            return columns[0];
        } else if (columnCnt == 2) {
            return _mergeSorted(columns[0], columns[1]);
        } else if (columnCnt > 2) {
            return mergeThenSort(columns);
        }
        
        int tsz = 0;
        
        int[] sizes = new int[columnCnt];
        long[] values = new long[columnCnt];
        int[] indexes = new int[columnCnt];

        for (int idx = 0; idx < columnCnt; idx++) {
            TIntArrayList column = columns[idx];
            int size = column.size();
            sizes[idx] = size;
            int v;
            if (size > 0) {
                v = column.getQuick(0);
            } else {
                v = Integer.MAX_VALUE;
            }
            // Each head value is packed with its column index into one long, so a single sort
            // orders by value and then by column. An empty column sorts last as Integer.MAX_VALUE.
            values[idx] = Bits.pack(v, idx);
            tsz += size;
        }
        
        Arrays.sort(values);
        
        int[] _values = new int[tsz];

        int minv = -1;
        int pos = -1;
        int p = -1;
        TIntArrayList column = null;
        
        for (int i = 0; i < tsz; i++) {
            long lv = values[0];
            minv = Bits.unpack2(lv);
            pos = Bits.unpack1(lv);

            column = columns[minv];
            // By the name, unpack1 yields the packed value and unpack2 the column index; the value
            // is written to the output.
            _values[i] = pos;
            
            indexes[minv]++;
            p = indexes[minv];

            if (p < sizes[minv]) {
                pos = column.getQuick(p);
            } else {
                pos = Integer.MAX_VALUE;
            }
            lv = Bits.pack(pos, minv);
            
            // binary search into the sub array for the insertion slot
            int s = insertionIndex(values, lv);
            // The used head at index 0 is dropped and the array shifted left up to the insertion
            // slot, keeping values sorted without a full re-sort.
            System.arraycopy(values, 1, values, 0, s);
            values[s] = lv;
        }

        return new ArrayWrappingTIntArrayList(_values);
    }
    
    protected static TIntArrayList mergeThenSort(TIntArrayList... lists) {
        int listCnt = lists.length;
        int totalSize = 0;
        for (int idx = 0; idx < listCnt; idx++) {
            totalSize += lists[idx].size();
        }
        
        TIntArrayList res = new TIntArrayList(totalSize);
        for (int i = 0; i < listCnt; i++) {
            res.addAll(lists[i]);
        }
        res.sort();
        return res;
    }
    
    private static final int insertionIndex(long[] a, long key) {
        int lo = 0;
        int hi = a.length - 1;

        // invariant: if key is not in a, then
        // a[lo-1] < v < a[hi+1]
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = a[mid];

            if (midVal < key)
                lo = mid + 1;
            else if (midVal > key)
                hi = mid - 1;
            else
                return mid; // key found
        }

        // On a miss this returns the last index whose entry is below the key, which is the slot
        // after the shift.
        return lo -1;
    }
    
    /**
     * Merge two arrays.
     * @param l the sorted left list
     * @param r the sorted right list
     * @return the merged list
     */
    protected static TIntArrayList _mergeSorted(TIntArrayList l, TIntArrayList r) {
        int ll = l.size();
        int rl = r.size();
        
        int totalSize = l.size() + r.size();
        
        int[] result = new int[totalSize];
        
        int ri = 0;
        int li = 0;      
        
        // The loop pulls from whichever side is smaller; on equal values the right side goes
        // first. Once one side runs out, the rest of the other is bulk-copied.
        for(int i = 0 ; i < totalSize ; ) {
            if(li < ll && ri < rl) {
                int lv = l.getQuick(li);
                int rv = r.getQuick(ri);
                if(lv < rv) {
                    result[i] = lv;
                    i++;
                    li++;
                } else {
                    result[i] = rv;
                    i++;
                    ri++;
                }
            } else {
                if (li >= ll) {
                    r.toArray(result, ri, i, rl - ri);
                    break;
                } else if(ri >= rl) {
                    l.toArray(result, li, i, ll - li);
                    break;
                }
            }
        }

        return new ArrayWrappingTIntArrayList(result);
    }
    
    private static class ArrayWrappingTIntArrayList extends TIntArrayList {
        public ArrayWrappingTIntArrayList(int[] values) {
            // The array is wrapped rather than copied, and -1 is the no-entry value.
            super(values, -1, true);
        }
    }
    
    /**
     * Procedure that find for each element of the rows TIntList if the Set contains this value.
     * If the set contains this value, the value if added to the results
     */
    protected static class HashFind implements TIntProcedure {
        protected final TIntHashSet hashSet;
        protected final TIntCollection result;

        public HashFind(TIntHashSet hashSet, TIntCollection result) {
            this.hashSet = hashSet;
            this.result = result;
        }
        
        /**
         * @see gnu.trove.procedure.TIntProcedure#execute(int)
         */
        @Override
        public boolean execute(int value) {
            if (hashSet.contains(value)) {
                result.add(value);
            }
            return true;
        }
    }
    
    /**
     * Procedure that find for each element of the rows TIntList if the Set contains this value.
     * If the set contains this value, the value if added to the results
     */
    protected static class LimitHashFind implements TIntProcedure {
    	protected final TIntHashSet hashSet;
    	protected final TIntCollection result;
        protected final int limit;
        protected int accepted;

        public LimitHashFind(TIntHashSet hashSet, TIntCollection result, int limit) {
            assert(limit != 0);
        	this.hashSet = hashSet;
            this.result = result;
            this.limit = limit;
            this.accepted = 0;
        }
        
        /**
         * @see gnu.trove.procedure.TIntProcedure#execute(int)
         */
        @Override
        public boolean execute(int value) {
            if (hashSet.contains(value)) {
                result.add(value);
                accepted++;
            }
            // Returning false stops forEach after the limit-th match, so at most limit values are
            // added.
            return accepted < limit;
        }
    }
}
