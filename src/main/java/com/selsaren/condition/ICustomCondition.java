package com.selsaren.condition;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordReader;

/**
 * A condition with a custom evaluation on records.
 * <p>
 * Not serializable.
 * 
 *
 */
public interface ICustomCondition extends ICondition {

	/**
	 * Returns whether the given record satisfies this condition.
	 */
	public boolean evaluate(IRecordReader record);

	/**
	 * Gives the dictionary used for the field at the given index.
	 */
	public void onDictionary(int fieldIndex,
			IDictionary<Object> dictionary);

}
