package com.selsaren.store.record;

import com.selsaren.dic.IDictionary;

/**
 * Interface of Quartet FrameWork property bound to a dictionarized field of a
 * {@link IRecord}. In addition to {@link IRecordProperty} interface, it requires
 * a {@link IDictionary} for the value.
 *
 */
public interface IDictionarizedRecordProperty extends IRecordProperty {

	/**
	 * Returns the dictionarized value of this property.
	 */
	int getDictionarizedValue(Object value);

	/**
	 * Sets a dictionary for this property.
	 */
	void setDictionary(IDictionary<?> dictionnary);

	/**
	 * Returns the dictionary of this property. May return <code>null</code> if
	 * field is not explicitly dictionarized.
	 */
	IDictionary<?> getDictionary();

}
