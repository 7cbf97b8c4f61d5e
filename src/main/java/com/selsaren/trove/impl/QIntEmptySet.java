/*
 * Provides one shared empty int set. Queries answer as for no elements, iteration yields nothing
 * and toArray returns a shared empty array. Single add and remove, and addAll of a Collection,
 * always throw UnsupportedOperationException. The other bulk add and remove overloads throw only
 * when given something non-empty and otherwise return false. clear and the retainAll overloads
 * never throw.
 */
package com.selsaren.trove.impl;

import com.selsaren.util.impl.QfsArrays;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.Collection;

public class QIntEmptySet implements TIntSet
{
    /**
     * One iterator serves every caller; this works because it keeps no position.
     */
    protected static final TIntIterator ITERATOR = new QIntEmptySetIterator();

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final QIntEmptySet INSTANCE = new QIntEmptySet();

    private QIntEmptySet()
    {
    }

    @Override
    public int getNoEntryValue()
    {
        // Same -2 no-entry value as QIntSingletonSet.
        return -2;
    }

    @Override
    public int size()
    {
        return 0;
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public boolean contains(int entry)
    {
        return false;
    }

    @Override
    public TIntIterator iterator()
    {
        return ITERATOR;
    }

    @Override
    public int[] toArray()
    {
        return QfsArrays.EMPTY_INT_ARRAY;
    }

    /**
     * dest is not written; the shared empty array is returned because there is nothing to copy.
     */
    @Override
    public int[] toArray(int[] dest)
    {
        return QfsArrays.EMPTY_INT_ARRAY;
    }

    @Override
    public boolean add(int entry)
    {
        throw new UnsupportedOperationException("Cannot add an element into an empty set");
    }

    @Override
    public boolean remove(int entry)
    {
        throw new UnsupportedOperationException("Cannot remove an element from an empty set");
    }

    /**
     * An empty set contains all of an argument only when that argument is empty.
     */
    @Override
    public boolean containsAll(Collection<?> collection)
    {
        return collection.isEmpty();
    }

    @Override
    public boolean containsAll(TIntCollection collection)
    {
        return collection.isEmpty();
    }

    @Override
    public boolean containsAll(int[] array)
    {
        // A null array counts as empty here.
        return array == null || array.length == 0;
    }

    @Override
    public boolean addAll(Collection<? extends Integer> collection)
    {
        throw new UnsupportedOperationException("Cannot add an element into an empty set");
    }

    /**
     * Adding nothing is allowed and reports no change; any element throws.
     */
    @Override
    public boolean addAll(TIntCollection collection)
    {
        if (!collection.isEmpty()) throw new UnsupportedOperationException("Cannot add an element into an empty set");
        return false;
    }

    @Override
    public boolean addAll(int[] array)
    {
        if (array != null && array.length != 0) throw new UnsupportedOperationException("Cannot add an element into an empty set");
        return false;
    }

    /**
     * Nothing can be removed, so the set stays as it is and false is returned.
     */
    @Override
    public boolean retainAll(Collection<?> collection)
    {
        return false;
    }

    @Override
    public boolean retainAll(TIntCollection collection)
    {
        return false;
    }

    @Override
    public boolean retainAll(int[] array)
    {
        return false;
    }

    /**
     * A null or empty argument returns false; anything else throws.
     */
    @Override
    public boolean removeAll(Collection<?> collection)
    {
        if (collection != null && !collection.isEmpty()) throw new UnsupportedOperationException("Cannot remove an element from an empty set");
        return false;
    }

    @Override
    public boolean removeAll(TIntCollection collection)
    {
        if (collection != null && !collection.isEmpty()) throw new UnsupportedOperationException("Cannot remove an element from an empty set");
        return false;
    }

    @Override
    public boolean removeAll(int[] array)
    {
        if (array != null && array.length != 0) throw new UnsupportedOperationException("Cannot remove an element from an empty set");
        return false;
    }

    @Override
    public void clear()
    {
        // nothing to do
    }

    /**
     * The procedure is never called.
     */
    @Override
    public boolean forEach(TIntProcedure procedure)
    {
        // by contract, returning true means "don't stop"
        return true;
    }

    /**
     * hasNext is always false; next throws UnsupportedOperationException rather than
     * NoSuchElementException.
     */
    protected static final class QIntEmptySetIterator implements TIntIterator
    {
        @Override
        public boolean hasNext()
        {
            return false;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("Cannot remove an element from an empty set");
        }

        @Override
        public int next()
        {
            throw new UnsupportedOperationException("Cannot iterate over an empty set");
        }
    }
}
