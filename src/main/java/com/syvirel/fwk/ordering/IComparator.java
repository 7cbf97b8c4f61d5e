package com.syvirel.fwk.ordering;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A serializable {@link Comparator}.
 *
 * @param <T> the type of the compared values
 */
public interface IComparator<T> extends Comparator<T>, Serializable {

}
