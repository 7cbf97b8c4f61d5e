/*
 * Dictionary of Object-array tuples that hashes the element hashes with a final bit mix and
 * matches keys element by element with Arrays.equals.
 */
package com.selsaren.dic.impl;

import java.util.Arrays;

/**
 * Dictionary of tuples, stored as object arrays.
 */
public class TupleDictionary extends Dictionary<Object[]> {

  /**
   * Generated {@link Serializable} ID
   */
  private static final long serialVersionUID = 1578996L;

  @Override
  public int hashCode(final Object[] array) {
    var h = array.length;
    for (var i = 0; i < array.length; i++) {
      final Object coordinate = array[i];
      // A null element contributes the constant 1789 instead of a hash code.
      h = 31 * h + (coordinate == null ? 1789 : coordinate.hashCode());
    }
    h ^= h >>> 16;
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae3b;
    return h;
  }

  @Override
  protected boolean equals(Object[] a1, final int address) {
    return Arrays.equals(a1, this.read(address));
  }
}
