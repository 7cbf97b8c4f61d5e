package com.selsaren.chunk;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.ChristmasDictionary;

/**
 * Arbitrary object responsible for encapsulating all the requirements for chunk vs. vector allocation.
 */
public interface IAllocationSettings {

	/**
	 * Static and shared by every implementation, so anything registered through it is visible
	 * process-wide.
	 */
	public static final IWritableDictionary<IAllocationSettings> IDS = new ChristmasDictionary<>(16, true);

	public String getSwapDirectory();

	public int getVectorBlockSize();

	public int getComponentType();

	public int getId();

	@Override
	public boolean equals(Object other);

	@Override
	public int hashCode();

}
