/*
 * Array that also sets and gets values of a separate decorated type by position.
 */
package com.selsaren.chunk;

public interface IDecoratedArray<DecoratedType, ContentType> extends IArray {

	public void setDecoratedValue(int position, DecoratedType value);

	public DecoratedType getDecoratedValue(int position);

}
