package com.selsaren.dic;

/**
 * {@link IWritableDictionary} suitable for concurrent writes.
 *
 * @param <K>
 *          The type of keys managed by the dictionary.
 */
public interface IConcurrentDictionary<K> extends IWritableDictionary<K> {

	/** Flag indicating that the input was not found and has been created by the dictionary. */
	long NEW_MAPPING = 1L << 32;

	/**
	 * Generic mapping operation of an input value to a numerical id.
	 *
	 * @param input
	 *          The value to map.
	 * @param mappingAction
	 * 					An action performed on the input if and only if the method adds a new mapping
	 * @param existingKeyAction
	 * 					An action performed on the input if and only if the input value already exists in the dictionary
	 * @return The numerical id of the input value, as well as additional information flags, such as {@link #NEW_MAPPING}.
	 */
	long map(K input, IDictionaryAction<K> mappingAction, IDictionaryAction<K> existingKeyAction);

	/**
	 * The dictionary action applied by the {@link IConcurrentDictionary} upon a new mapping or no existing mapping
	 *
	 * @param <K>
	 */
	public interface IDictionaryAction<K> {

		/**
		 * Perform an action upon a new mapping or no existing mapping from the value and its corresponding dictionary position
		 *
		 * @param value
		 * @param dictionaryPosition
		 * @param flags
		 */
		void execute(K value, int dictionaryPosition, int flags);

	}

}
