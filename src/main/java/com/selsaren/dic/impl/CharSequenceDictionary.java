/*
 * Maps character sequences whose text lies end to end, with boundaries[p] marking where key p
 * ends; read returns a view over that range.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IKeysUpdate;

/**
 * A dictionary mapping CharSequence objects.
 */
public class CharSequenceDictionary extends AbstractCharSequenceDictionary<CharSequence>
{
    private static final long serialVersionUID = -12371695154788509L;
    
    public CharSequenceDictionary() {
        super(16L);
    }

    public CharSequenceDictionary(long initialCapacity) {
        super(initialCapacity);
    }
    
    @Override
    public InternalCharSequence read(int position) {
        // Key 0 starts at offset 0 and every later key starts where the previous one ends, so
        // boundaries {3, 7} give key 1 the range 3 to 7.
        if (position == 0) {
            return new InternalCharSequence(0, boundaries[0]);
        } else {
            return new InternalCharSequence(boundaries[position - 1], boundaries[position]);
        }
    }
    
    @Override
    public String toString() {
        return "CharSequence Dictionary (order " + order + ")";
    }
    
    @Override
	public IKeysUpdate getKeyUpdate(final int from,final  int to) {
		return AKeysUpdate.ObjectKeysUpdate.createFromDictionary(this, from, to);
	}
	
    @Override
	public void destroy() {
	}
}
