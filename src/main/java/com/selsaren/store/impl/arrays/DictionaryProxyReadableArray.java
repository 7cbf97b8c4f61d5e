/*
 * Binds the dictionary-decoding reader to plain array readers and read-only dictionaries, adding
 * no behaviour of its own.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;

public class DictionaryProxyReadableArray
		extends
		ADictionaryProxyReadableArray<IArrayReader, IDictionary<Object>>
		implements
		IArrayReader {

	public DictionaryProxyReadableArray(IDictionary<Object>[] dictionnaries) {
		super(dictionnaries);
	}

}
