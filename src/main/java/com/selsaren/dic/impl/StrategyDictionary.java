/*
 * Hash dictionary whose key hashing and key equality both come from a pluggable strategy instead
 * of the keys' own methods. The parent class calls the two overrides below while mapping and
 * looking up keys, and the strategy is written after the parent's data when serialized.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IHashingStrategy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Dictionary whose hashing and equality are delegated to an {@link IHashingStrategy}.
 * 
 * @param <T> The type of the keys.
 */
public class StrategyDictionary<T> extends Dictionary<T> {

    protected IHashingStrategy<T> hashingStrategy;
    
    public StrategyDictionary() {
    	this(new DefaultHashingStrategy<T>());
    }
    
    public StrategyDictionary(IHashingStrategy<T> hashingStrategy) {
    	this (16, hashingStrategy);
    }
    
    /**
     * The strategy is assigned before the null check, so a null strategy makes construction fail
     * with IllegalArgumentException.
     */
    public StrategyDictionary(int initialCapacity, IHashingStrategy<T> hashingStrategy) {
    	super(initialCapacity);
    	this.hashingStrategy = hashingStrategy;
    	if(null == hashingStrategy) {
    		throw new IllegalArgumentException("Null hashing strategy");
    	}
    }
    
    @Override
    protected int hashCode(T key) {
        return hashingStrategy.computeHashcode(key);
    }
    
    @Override
    protected boolean equals(T key, int address) {
    	T storedKey = this.keys[address];
        return hashingStrategy.equals(key, storedKey);
    }
    
    
    @Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Written after the parent's data, so readExternal must read it back in this same order.
		out.writeObject(hashingStrategy);
	}
    
    @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	super.readExternal(in);
		hashingStrategy = (IHashingStrategy) in.readObject();
	}
    
    
	protected static class DefaultHashingStrategy<K> implements IHashingStrategy<K> {
		private static final long serialVersionUID = 8816721318756376992L;

		@Override
		public int computeHashcode(K object) {
			// Calls the key's own hashCode, so a null key is not accepted here.
			return object.hashCode();
		}

		@Override
		public boolean equals(K object1, K object2) {
			return object1 == object2 || (object1 != null && object1.equals(object2));
		}
	}
}
