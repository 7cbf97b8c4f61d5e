package com.selsaren.dic;

import com.syvirel.fwk.IClone;

/**
 * An integer array point dictionary containing entries of possibly variable size.
 */
public interface IIntegerArrayDictionary
		extends IDictionary<int[]>, IPointList, IClone<IIntegerArrayDictionary> {

	/**
	 * Narrows the return type so spawns stay integer array dictionaries.
	 */
	@Override
	IIntegerArrayDictionary spawn();
}
