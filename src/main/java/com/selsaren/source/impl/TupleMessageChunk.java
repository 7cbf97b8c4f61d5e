package com.selsaren.source.impl;

import com.selsaren.msg.ITranslator;
import com.selsaren.source.IStoreMessageChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IStoreMessageChunk} implementation.
 * 
 * 
 * @param <E> the type of the payload
 */
public class TupleMessageChunk<E> implements IStoreMessageChunk<E> {

	/** Batch of tuples to process */
	protected final List<Object[]> tuples;
	/** The message translator **/
	protected ITranslator<E, Object[], ?> translator;

	/**
	 * Constructor
	 * @param translator the message translator
	 */
	public TupleMessageChunk(ITranslator<E, Object[], ?> translator) {
		super();
		this.tuples = new ArrayList<Object[]>();
		this.translator = translator;
	}

	@Override
	public boolean append(E input) {
		// The translator's result is cast to Object[]; a null result is dropped in store.
		final Object[] tuple = (Object[]) translator.translate(input);
		return store(tuple);
	}

	@Override
	public List<Object[]> getTuples() {
		return tuples;
	}

	/**
	 * Stores a tuple
	 * 
	 * @param tuple the tuple to store
	 * @return true if the tuple has effectively been stored
	 */
	protected boolean store(Object[] tuple) {
		// A null translation is skipped and append returns false.
		if(tuple == null) {
			return false;
		}
		// Subclasses can filter tuples here; by default every tuple is accepted.
		if (acceptTuple(tuple)) {
			tuples.add(tuple);
			return true;
		}
		return false;
	}

	/**
	 * Checks if a tuple should be accepted for storage
	 * @param tuple the tuple to be analyzed
	 * @return whether the tuple should be stored or not
	 */
	protected boolean acceptTuple(Object[] tuple) {
		return true;
	}

}
