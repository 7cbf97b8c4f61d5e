/*
 * Checks a record query against the datastore schema and gathers every problem before failing,
 * instead of stopping at the first one. visit begins with visitQuery, which creates an
 * InvalidQueryExceptionBuilder and checks each field path used by the condition. It then resolves
 * each selected field path from the base store and records the paths that cannot be resolved. Only
 * after all paths are checked does throwIfInvalid raise the built exception, so a single call
 * reports every bad path together. Paths are slash-separated and are resolved through
 * SchemaHelper.
 */
package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryVisitor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.InvalidQueryException;

/**
 * Validate the {@link IQuery} which are supplied by the user
 *
 */
public class QueryValidator implements IQueryVisitor<Void> {

  protected final IDatastoreSchemaMetadata schema;

  public QueryValidator(IDatastoreSchemaMetadata schema) {
    this.schema = schema;
  }

  @Override
  public Void visit(IRecordQuery recordQuery) {
    InvalidQueryExceptionBuilder exceptionBuilder = visitQuery(recordQuery);
    IStoreMetadata baseStore = schema.getStoreMetadata(recordQuery.getStoreName());
    for (String flatPath : recordQuery.getSelectedFields()) {
      if (flatPath == null) {
        exceptionBuilder.addInvalidResultPath("[NULL PATH]");
        // we want to check all paths before stopping
        continue;
      }

      // The path is split on "/", so "a/b/c" becomes ["a", "b", "c"] and is resolved from the base
      // store; a null result marks the whole selected path as invalid.
      if (SchemaHelper.getStoreMetadata(baseStore, flatPath.split("/")) == null) {
        exceptionBuilder.addInvalidResultPath(flatPath);
      }
    }

    throwIfInvalid(exceptionBuilder);
    return null;
  }

  /**
   * Returns the builder, still unthrown, so that callers such as visit can add their own errors
   * before deciding whether to throw.
   */
  public InvalidQueryExceptionBuilder visitQuery(IQuery conditionQuery) {
    String baseStore = conditionQuery.getStoreName();
    InvalidQueryExceptionBuilder exceptionBuilder = new InvalidQueryExceptionBuilder(baseStore, schema);

    final ICondition condition = conditionQuery.getCondition();
    validateCondition(baseStore, exceptionBuilder, condition);
    return exceptionBuilder;
  }

  public void validateCondition(String baseStore, InvalidQueryExceptionBuilder exceptionBuilder,
      ICondition condition) {
    // A missing condition is recorded as error code 1 and is not treated as an empty condition;
    // the non-null check below is then skipped.
    if (condition == null) {
      exceptionBuilder.addErrorCode(1);
    }

    if (condition != null) {
      validateNonNullCondition(exceptionBuilder, condition, baseStore);
    }
  }

  protected void validateNonNullCondition(InvalidQueryExceptionBuilder exceptionBuilder,
      ICondition condition, String baseStoreName) {
    IStoreMetadata baseStore = schema.getStoreMetadata(baseStoreName);
    for (String flatPath : condition.getFields()) {
      if (flatPath == null) {
        exceptionBuilder.addInvalidSelectionPath("[NULL PATH]");
        // we want to check all paths before stopping
        continue;
      }

      String[] arrayPath = flatPath.split("/");

      IStoreMetadata store = SchemaHelper.getStoreMetadata(baseStore, arrayPath);
      if (store == null) {
        exceptionBuilder.addInvalidSelectionPath(flatPath);
      }
      // The last segment is taken as the field name, so for "a/b" the field "b" must exist in the
      // format of the store that the path resolves to.
      String fieldName = arrayPath[arrayPath.length - 1];

      // The store != null guard avoids looking up a field on a path that did not resolve, which
      // has already been recorded once; a negative index means the field was not found.
      if (store != null && StoreUtils.getFieldIndex(store.getStoreFormat(), fieldName) < 0) {
        exceptionBuilder.addInvalidSelectionPath(flatPath);
      }
    }
  }

  /**
   * Throws only when at least one error was recorded; otherwise it does nothing.
   */
  protected void throwIfInvalid(InvalidQueryExceptionBuilder builder) throws InvalidQueryException {
    if (builder.containsErrors()) {
      throw builder.buildException();
    }
  }
}
