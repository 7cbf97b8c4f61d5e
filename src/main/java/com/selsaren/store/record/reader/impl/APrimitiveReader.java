/*
 * Declares a public class that has no fields or methods.
 */
package com.selsaren.store.record.reader.impl;

public class APrimitiveReader {

}
