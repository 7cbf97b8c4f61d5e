/*
 * Dictionary of strings kept in one shared character buffer, with an array of cumulative end
 * offsets. read rebuilds a String from a slice of that buffer, while equality and storage reuse
 * the parent's CharSequence logic.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IKeysUpdate;

/**
 * Dictionary storing {@link String}.
 * 
 */
public class StringDictionary extends AbstractCharSequenceDictionary<String> {

  /** Generated {@link Serializable} ID */
  private static final long serialVersionUID = -12371695154788509L;

  /**
   * Default constructor.
   */
  public StringDictionary() {
    super(16L);
  }

  /**
   * @param expectedCapacity The expected capacity of the string dictionary.
   */
  public StringDictionary(final long expectedCapacity) {
    super(expectedCapacity);
  }

  @Override
  public String read(final int position) {
    // Key 0 starts at offset 0 and every other key starts at the previous end offset. For keys
    // "ab" and "cde", boundaries are [2, 5], so read(1) copies 3 chars from offset 2.
    if (position == 0) {
      return new String(this.characters, 0, this.boundaries[0]);
    } else {
      return new String(this.characters, this.boundaries[position - 1], this.boundaries[position] - this.boundaries[position - 1]);
    }
  }

  @Override
  protected boolean equals(final String key, final int keyIndex) {
    // The cast selects the parent's CharSequence overload.
    return super.equals((CharSequence) key, keyIndex);
  }

  @Override
  protected int storeKey(final String key, final int size, final int dataPointer, final long newDataCapacity) {
    return super.storeKey((CharSequence) key, size, dataPointer, newDataCapacity);
  }

  @Override
  public String toString() {
    return "String Dictionary (order " + this.order + ")";
  }

  @Override
  public IKeysUpdate getKeyUpdate(int from, int to) {
    return AKeysUpdate.ObjectKeysUpdate.createFromDictionary(this, from, to);
  }
  
	@Override
	public void destroy() {
		// no native memory resource
	}
}
