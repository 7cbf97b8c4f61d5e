package com.selsaren.store.query;

import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStore;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.ref.IReference;

import java.util.Arrays;
import java.util.Collection;

/**
 * Exception thrown when the compilation of a query fails.
 * This exception contains all the malformed selection and result names.
 *
 */
public class InvalidQueryException extends IllegalArgumentException {
	/**
	 * Error codes are bit flags and may be combined with OR in errorCodes.
	 */
	public static final int CODE_UNKOWN_BASE_STORE = 2;
	public static final int CODE_NULL_CONDITION = 1;
	private static final long serialVersionUID = -3391332132119830845L;
	final Collection<String> invalidSelectionPaths;
	final Collection<String> invalidResultPaths;
	final String baseStore;
	final int errorCodes;

	/**
	 *
	 * @param metadata is the metadata of the schema to query.
	 * @param selectedStore is the base store of the query.
	 * @param invalidSelectionPaths are the names that are incorrect or not reachable
	 * @param invalidResultPaths are the result paths that are incorrect.
	 * @param errorCodes is a bit mask of the error codes.
	 */
	public InvalidQueryException(IDatastoreSchemaMetadata metadata, String selectedStore, Collection<String> invalidSelectionPaths, Collection<String> invalidResultPaths, int errorCodes) {
		// The message is built before the fields are set, so createMessage can use only its
		// arguments.
		super(createMessage(metadata, selectedStore, invalidSelectionPaths, invalidResultPaths, errorCodes));
		this.errorCodes = errorCodes;
		this.baseStore = selectedStore;
		this.invalidSelectionPaths = invalidSelectionPaths;
		this.invalidResultPaths = invalidResultPaths;
	}

	/**
	 *
	 * @return list of invalid paths for the query condition
	 */
	public Collection<String> getInvalidSelectionPaths() {
		return invalidSelectionPaths;
	}

	/**
	 *
	 * @return list of invalid paths to be returned by the query
	 */
	public Collection<String> getInvalidResultPaths() {
		return invalidResultPaths;
	}

	/**
	 * A bit mask; test it with CODE_NULL_CONDITION and CODE_UNKOWN_BASE_STORE.
	 */
	public int getErrorCodes() {
		return errorCodes;
	}

	protected static <ST extends IStore<ST, ?>, RT extends IReference<ST>> String createMessage(IDatastoreSchemaMetadata metadata, String baseStore, Collection<String> invalidSelectionPaths, Collection<String> invalidResultPaths, int errorCodes) {

		StringBuilder sb = new StringBuilder();
		sb.append("The query cannot be compiled since it contains errors.");
		// A null condition is reported together with any path errors.
		if ((errorCodes & CODE_NULL_CONDITION) != 0) {
			sb.append("The condition of the query is null.");
		}
		// If the base store is unknown, its paths cannot be explained against it, so only the list
		// of valid store names is given.
		if ((errorCodes & CODE_UNKOWN_BASE_STORE) != 0) {
			sb.append(" The reference store of this query: '" + baseStore + "' is unknown, use one of " + metadata.getStoreNames() + ".");
		} else {
			// Both collections must not be null, because appendPaths calls isEmpty() on them.
			appendPaths("selection", metadata, baseStore, invalidSelectionPaths, sb);
			appendPaths("result", metadata, baseStore, invalidResultPaths, sb);
		}

		return sb.toString();
	}

	/**
	 * Writes nothing for an empty collection; otherwise writes a list separated by commas and
	 * ending with a period.
	 */
	protected static void appendPaths(String title, IDatastoreSchemaMetadata metadata, String selectedStore, Collection<String> invalidPaths, StringBuilder sb) {
		if (!invalidPaths.isEmpty()) {
			sb.append(" The following " + title + " paths are incorrect: ");
			boolean first = true;
			for (String invalidPath : invalidPaths) {
				if (!first) {
					sb.append(", ");
				}
				// Each path is split on PATH_SEPARATOR so that SchemaHelper can say which step
				// fails. For example, "ref/field" from store "A" is shown as "A/ref/field"
				// followed by the explanation in brackets.
				sb.append(selectedStore).append(IQuery.PATH_SEPARATOR).append(invalidPath).append(" (").append(SchemaHelper.explainPathError(metadata.getStoreMetadata(selectedStore), Arrays.asList(invalidPath.split(IQuery.PATH_SEPARATOR)))).append(")");
				first = false;
			}
			sb.append(".");
		}
	}
}
