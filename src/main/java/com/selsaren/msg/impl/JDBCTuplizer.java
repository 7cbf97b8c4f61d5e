package com.selsaren.msg.impl;

import com.selsaren.msg.csv.translator.impl.TupleTranslator;

/**
 * Translator of the rows of a JDBC source into tuples, a column calculator a column.
 */
public class JDBCTuplizer extends TupleTranslator<QfsResultSetRow> {

}
