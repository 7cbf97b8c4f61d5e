package com.selsaren.msg.impl;

import com.selsaren.msg.csv.translator.impl.TupleTranslator;

/**
 * Translator of plain Java objects into tuples, a column calculator a column.
 */
public class POJOTuplizer extends TupleTranslator<Object> {

}
