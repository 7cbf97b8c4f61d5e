package com.syvirel.fwk.util.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

/**
 * Utilities on collections.
 */
public class QfsCollections {

	/**
	 * Sees a set operand as a set: a {@link Set} as it is, the elements of another collection or
	 * of an array in a new set.
	 *
	 * @param operand a set, a collection or an array of objects
	 * @return the set of its elements
	 * @throws ClassCastException if the operand is none of these
	 */
	@SuppressWarnings("unchecked")
	public static <T> Set<T> castToSet(Object operand) {
		// A Set is returned as it is, not copied, so writes through the result reach the operand.
		if (operand instanceof Set) {
			return (Set<T>) operand;
		} else if (operand instanceof Collection) {
			// Duplicates of the collection collapse into one element and its order is lost.
			return new HashSet<>((Collection<T>) operand);
		} else if (operand instanceof Object[]) {
			// Only arrays of objects match: an int[] is not an Object[] and falls through to the
			// exception.
			return new HashSet<>(Arrays.asList((T[]) operand));
		}
		// A null operand matches no case above and also ends here.
		throw new ClassCastException("Cannot see " + operand + " as a set.");
	}

	/**
	 * @param elements elements
	 * @param function the function to apply to each element
	 * @return a new list of the results, in the order of the elements
	 */
	public static <T, R> List<R> map(Collection<? extends T> elements, Function<? super T, ? extends R> function) {
		// Presized to the element count, so adding the results never grows the list.
		final List<R> results = new ArrayList<>(elements.size());
		for (T element : elements) {
			results.add(function.apply(element));
		}
		return results;
	}

	/**
	 * @param iterators iterators
	 * @return an iterator over the elements of the iterators, one after the other
	 */
	public static <T> Iterator<T> merge(Iterator<? extends T>[] iterators) {
		return new Iterator<T>() {

			/** The iterator being read */
			protected int current = 0;

			@Override
			public boolean hasNext() {
				// Skips exhausted and empty iterators. current never goes back, so repeated
				// hasNext calls are harmless and each iterator is drained once, in array order.
				while (current < iterators.length && !iterators[current].hasNext()) {
					current++;
				}
				// An empty array ends the iteration at once.
				return current < iterators.length;
			}

			@Override
			public T next() {
				// Calling hasNext here moves current past empty iterators even when the caller
				// never called hasNext.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return iterators[current].next();
			}
		};
	}

}
