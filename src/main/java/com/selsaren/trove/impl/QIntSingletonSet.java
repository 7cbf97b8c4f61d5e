/*
 * Holds one int value as a set of at most one element, with -2 meaning empty. Queries, iteration
 * and toArray compare against or return that value. Every mutator throws
 * UnsupportedOperationException except retainAll with a TIntCollection, which can empty the set by
 * setting the value to -2. After that, isEmpty, size, iteration and forEach treat the set as
 * empty.
 */
package com.selsaren.trove.impl;

import com.selsaren.util.impl.QfsArrays;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class QIntSingletonSet implements TIntSet
{
    /**
     * Marks the set as empty; getNoEntryValue returns the same -2.
     */
    protected static final int EMPTY = -2;

    protected int value;

    /**
     * Passing -2 creates an empty set.
     */
    public QIntSingletonSet(int value)
    {
        this.value = value;
    }

    @Override
    public int getNoEntryValue()
    {
        return -2;
    }

    @Override
    public int size()
    {
        return isEmpty() ? 0 : 1;
    }

    @Override
    public boolean isEmpty()
    {
        return value == EMPTY;
    }

    @Override
    public boolean contains(int entry)
    {
        return value == entry;
    }

    @Override
    public TIntIterator iterator()
    {
        return new TIntIterator()
        {
            // Read once, when the iterator is created: the iterator yields the value a single
            // time, or nothing if the set was empty then, and a further next throws
            // NoSuchElementException.
            protected boolean hasNext = !isEmpty();

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("This set cannnot be modified.");
            }

            @Override
            public boolean hasNext()
            {
                return hasNext;
            }

            @Override
            public int next()
            {
                if (hasNext)
                {
                    hasNext = false;
                    return value;
                }
                else
                {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    @Override
    public int[] toArray()
    {
        // A non-empty set gives a new one-element array; an empty set gives the shared empty
        // array.
        if (isEmpty()) return QfsArrays.EMPTY_INT_ARRAY;
        return new int[] { value };
    }

    @Override
    public int[] toArray(int[] dest)
    {

        // As in Trove sets, a new array is allocated when dest is too short for the value.
        if (dest.length == 0)
        {
            // An empty set returns dest itself; otherwise a new one-element array.
            return isEmpty() ? dest : toArray();
        }

        // Otherwise the value goes in slot 0 and each later slot is set to -2; e.g. a length-3
        // dest for value 7 becomes {7, -2, -2}.
        dest[0] = value;
        for (int i = 1; i < dest.length; i++)
        {
            dest[i] = getNoEntryValue();
        }

        return dest;
    }

    @Override
    public boolean containsAll(Collection<?> collection)
    {
        // An empty argument gives true; otherwise every element must be an Integer equal to the
        // value.
        int size = collection.size();

        // The argument may repeat the one value, so every element is checked.
        if (size >= 1)
        {
            Iterator<?> iterator = collection.iterator();

            while (iterator.hasNext())
            {
                Object element = iterator.next();

                if (!(element instanceof Integer) || value != ((Integer) element).intValue())
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean containsAll(TIntCollection collection)
    {
        // Same rule for a TIntCollection: an empty one gives true, otherwise all elements must
        // equal the value.
        int size = collection.size();

        if (size >= 1)
        {
            TIntIterator iterator = collection.iterator();

            while (iterator.hasNext())
            {
                if (value != iterator.next())
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean containsAll(int[] array)
    {
        // An empty array gives true.
        int size = array.length;

        for (int i = 0; i < size; i++)
        {
            if (value != array[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the value when the collection contains it and reports no change. Otherwise the value
     * becomes -2 and true is returned; e.g. value 4 with {1, 2} leaves an empty set.
     */
    @Override
    public boolean retainAll(TIntCollection collection)
    {
        if (collection.contains(value))
        {
            return false;
        }

        value = EMPTY;
        return true;
    }

    /**
     * Calls the procedure at most once and returns its result, so false means the procedure asked
     * to stop.
     */
    @Override
    public boolean forEach(TIntProcedure procedure)
    {
        if (value != EMPTY)
        {
            return procedure.execute(value);
        }

        // Return true if there is nothing to do, as specified
        return true;
    }

    /**
     * Only retainAll with a TIntCollection can change the set; this and the other mutators throw.
     */
    @Override
    public boolean add(int entry)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean remove(int entry)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean addAll(Collection<? extends Integer> collection)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean addAll(TIntCollection collection)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean addAll(int[] array)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean retainAll(Collection<?> collection)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean retainAll(int[] array)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean removeAll(Collection<?> collection)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean removeAll(TIntCollection collection)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public boolean removeAll(int[] array)
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException("This set cannnot be modified.");
    }
}
