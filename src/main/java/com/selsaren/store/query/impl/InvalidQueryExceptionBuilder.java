/*
 * Collects the problems found while checking a query against a schema: invalid condition paths,
 * invalid result paths and numeric error codes. It turns them into one InvalidQueryException, and
 * a caller can test containsErrors() before calling buildException().
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.query.InvalidQueryException;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Class containing general information to create a {@link InvalidQueryException}, optionally add lists of invalid conditions paths with {@link #addInvalidSelectionPath}.
 */
public class InvalidQueryExceptionBuilder {
	final IDatastoreSchemaMetadata schema;
	final Collection<String> selectionPaths;
	final Collection<String> resultPaths;
	final String pathStart;
	int errorCodes;

	public InvalidQueryExceptionBuilder(String baseStore, IDatastoreSchemaMetadata schema) {
		super();
		this.pathStart = baseStore;
		this.schema = schema;
		this.selectionPaths = new LinkedList<>();
		this.resultPaths = new LinkedList<>();
		this.errorCodes = 0;
	}

	public void addInvalidSelectionPath(String path) {
		this.selectionPaths.add(path);
	}

	public void addInvalidResultPath(String path) {
		this.resultPaths.add(path);
	}

	public boolean containsErrors() {
		return !this.resultPaths.isEmpty() || !this.selectionPaths.isEmpty() || this.errorCodes != 0;
	}

	/**
	 * Codes are summed, not kept apart. Distinct bit-flag codes combine like a bitwise OR, but
	 * adding the same code twice changes the total.
	 */
	public void addErrorCode(int code) {
		this.errorCodes += code;
	}

	public InvalidQueryException buildException() {
		return new InvalidQueryException(this.schema,
				this.pathStart,
				this.selectionPaths,
				this.resultPaths,
				this.errorCodes);
	}

}
