/*
 * Represents the list 0, 1, ..., size-1 without storing values: each element equals its position,
 * so lookups, searches and aggregates are computed from the size alone. Reads, iteration and grep
 * work. Every mutator throws UnsupportedOperationException, as do subList and each toArray
 * overload. Sorting does nothing because the sequence is already ascending.
 */
package com.selsaren.trove.impl;

import com.selsaren.trove.QIntList;

import gnu.trove.TIntCollection;
import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.Random;

public class QIdentityIntList implements QIntList
{
    /**
     * Returned as the no-entry value; -1 can never be an element, since elements run from 0 to
     * size-1.
     */
    protected static final int NO_VALUE = -1;

    /** Identity list is related to positions. */
    protected final int size;

    /**
     * A size of 0 gives an empty list: isEmpty is true and forEach never calls its procedure.
     */
    public QIdentityIntList(int size)
    {
		super();
		this.size = size;
	}

	@Override
	public int getNoEntryValue()
    {
	    return NO_VALUE;
    }

	@Override
	public int size()
	{
	    return this.size;
	}

	@Override
	public boolean isEmpty()
	{
	    return size == 0;
	}

	/**
	 * The values are already ascending, so sorting the whole list or a range changes nothing.
	 */
	@Override
    public void sort()
	{
		// do nothing
    }

	@Override
    public void sort(int fromIndex, int toIndex)
    {
		// do nothing
    }

	/**
	 * Passes 0 up to size-1 to the procedure and returns false at the first false result; returns
	 * true once all values were visited.
	 */
	@Override
	public boolean forEach(TIntProcedure procedure)
	{
        int len = this.size;
        for (int i = 0; i < len;i++)
        {
            if (!procedure.execute(i)) return false;
        }
        return true;
	}

	/**
	 * Like forEach but from size-1 down to 0.
	 */
	@Override
    public boolean forEachDescending(TIntProcedure procedure)
	{
        for (int i = size-1; i >= 0;i--)
        {
            if (!procedure.execute(i)) return false;
        }
        return true;
	}

	@Override
	public int binarySearch(int value)
	{
	    return binarySearch(value, 0, this.size);
	}

	/**
	 * The value at index v is v, so a value inside [fromIndex, toIndex) is found at its own index;
	 * e.g. value 3 in the range 0 to 5 gives 3. Any other value gives ~size.
	 */
	@Override
	public int binarySearch(int value, int fromIndex, int toIndex)
	{
	    if (value >= fromIndex && value < toIndex) return value;
	    return ~this.size;
	}

	@Override
	public int indexOf(int value)
	{
	    return indexOf(0, value);
	}

	/**
	 * A value sits at the index equal to itself, so it is found only when offset <= value < size;
	 * e.g. indexOf(2, 1) is -1 because index 1 lies before the offset.
	 */
	@Override
	public int indexOf(int offset, int value)
	{
        return (value >= offset && value < this.size) ? value : -1;
	}

	/**
	 * Each value occurs at most once, so the last index equals the first; both overloads search
	 * from index 0.
	 */
	@Override
	public int lastIndexOf(int value)
	{
	    return indexOf(0, value);
	}

	@Override
	public int lastIndexOf(int offset, int value)
	{
	    return indexOf(0, value);
	}

	/**
	 * True exactly when 0 <= value < size.
	 */
	@Override
	public boolean contains(int value)
	{
	    return value >= 0 && value < this.size;
	}

	/**
	 * Builds a new TIntArrayList of the positions the condition accepts, in ascending order;
	 * inverseGrep keeps the rejected ones instead.
	 */
	@Override
	public TIntList grep(TIntProcedure condition)
	{
        TIntArrayList list = new TIntArrayList();
        int len = this.size;
        for (int i = 0; i < len;i++)
        {
            if (condition.execute(i)) list.add(i);
        }
        return list;
	}

	@Override
	public TIntList inverseGrep(TIntProcedure condition)
	{
        TIntArrayList list = new TIntArrayList();
        int len = this.size;
        for (int i = 0; i < len;i++)
        {
            if (!condition.execute(i)) list.add(i);
        }
        return list;
	}

	/**
	 * The largest element is size-1, which for an empty list is -1.
	 */
	@Override
	public int max()
	{
	    return this.size - 1;
	}

	@Override
	public int min()
	{
	    return 0;
	}

	/**
	 * Sum 0+1+...+(size-1) = size*(size-1)/2, halved with an unsigned shift; e.g. size 5 gives 20
	 * >>> 1 = 10.
	 */
	@Override
	public int sum()
	{
	    return (this.size * (this.size - 1)) >>> 1;
	}

	/**
	 * Each iterator keeps its own position starting at 0; next returns that position and then
	 * advances it.
	 */
	@Override
	public TIntIterator iterator()
	{
		return new TIntIterator()
		{
            int pos = 0;

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
            }

            @Override
            public boolean hasNext()
            {
                return pos < QIdentityIntList.this.size;
            }

            @Override
            public int next()
            {
                return pos++;
            }
        };
	}

	/**
	 * Any element that is not an Integer makes the result false; an empty collection gives true.
	 */
	@Override
    public boolean containsAll(Collection<?> collection)
	{
		for (Object element : collection)
        {
            if (element instanceof Integer)
            {
            	int c = ((Integer) element).intValue();
                if (! contains(c))
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        return true;
    }

	/**
	 * Passing this list itself returns true without iterating; otherwise each element must lie in
	 * [0, size).
	 */
	@Override
	public boolean containsAll(TIntCollection collection)
	{
		if (this == collection)
        {
            return true;
        }
        TIntIterator iter = collection.iterator();
        while (iter.hasNext())
        {
            int element = iter.next();
            if (! contains(element))
            {
                return false;
            }
        }
        return true;
    }

	/**
	 * Walks the array from the end; an empty array gives true.
	 */
	@Override
    public boolean containsAll(int[] array)
	{
		for (int i = array.length; i-- > 0;)
		{
            if (! contains(array[i]))
            {
                return false;
            }
        }
        return true;
    }

	/**
	 * Returns the offset itself, or throws ArrayIndexOutOfBoundsException when it lies outside [0,
	 * size).
	 */
	@Override
	public int get(int offset)
	{
	    if (offset >= 0 && offset < this.size) return offset;
	    throw new ArrayIndexOutOfBoundsException(offset);
	}

	/**
	 * Returns the offset as given, without the range check that get performs.
	 */
	@Override
	public int getQuick(int offset)
	{
	    return offset;
	}

	/**
	 * The contents are fixed by size, so this and every other mutator throws.
	 */
	@Override
	public boolean add(int val)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public void add(int[] vals)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void add(int[] vals, int offset, int length)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void insert(int offset, int value)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void insert(int offset, int[] values)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void insert(int offset, int[] values, int valOffset, int len)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public int set(int offset, int val)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void set(int offset, int[] values)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void set(int offset, int[] values, int valOffset, int length)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public int replace(int offset, int val)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void clear()
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public boolean remove(int value)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public int removeAt(int offset)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void remove(int offset, int length)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void transformValues(TIntFunction function)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
	public void reverse()
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
	public void reverse(int from, int to)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void shuffle(Random rand)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	/**
	 * subList and the toArray overloads throw without a message, unlike the mutators.
	 */
	@Override
    public TIntList subList(int begin, int end)
	{
        throw new UnsupportedOperationException();
    }

	@Override
    public int[] toArray()
	{
        throw new UnsupportedOperationException();
    }

	@Override
    public int[] toArray(int offset, int len)
	{
        throw new UnsupportedOperationException();
    }

	@Override
    public int[] toArray(int[] dest)
	{
        throw new UnsupportedOperationException();
    }

	@Override
    public int[] toArray(int[] dest, int offset, int len)
	{
        throw new UnsupportedOperationException();
    }

	@Override
    public int[] toArray(int[] dest, int source_pos, int dest_pos, int len)
	{
        throw new UnsupportedOperationException();
    }

	@Override
    public void fill(int val)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public void fill(int fromIndex, int toIndex, int val)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
    }

	@Override
    public boolean addAll(Collection<? extends Integer> collection)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
	public boolean addAll(TIntCollection collection)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
	public boolean addAll(int[] array)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public boolean retainAll(Collection<?> collection)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public boolean retainAll(TIntCollection collection)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public boolean retainAll(int[] array)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public boolean removeAll(Collection<?> collection)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public boolean removeAll(TIntCollection collection)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}

	@Override
    public boolean removeAll(int[] array)
	{
        throw new UnsupportedOperationException("Cannot modify a QIdentityIntList");
	}
}
