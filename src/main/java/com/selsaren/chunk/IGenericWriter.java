/*
 * Combines decorated per-position access with positional writes and vector allocation into one
 * writer type.
 */
package com.selsaren.chunk;

public interface IGenericWriter<DecoratedType, ContentType> extends IDecoratedArray<DecoratedType, ContentType>, IVectorArrayWriter {

}
