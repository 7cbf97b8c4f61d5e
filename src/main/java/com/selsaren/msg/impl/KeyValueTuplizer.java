package com.selsaren.msg.impl;

import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.csv.translator.impl.TupleTranslator;

/**
 * Translator of the entries of a key-value source into tuples, a column calculator a column.
 */
public class KeyValueTuplizer extends TupleTranslator<KeyValueEntry<?>> {

}
