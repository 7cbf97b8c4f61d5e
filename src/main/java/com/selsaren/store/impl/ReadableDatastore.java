/*
 * Gives read access to a multi-version datastore schema, passing most calls straight to it and
 * wrapping schema versions in DatastoreVersion views. The most recent version and the master head
 * are cached in weak references and rebuilt when they are cleared or when the schema's epoch for
 * that view has moved on. Named branches and explicit epochs get a new view on each call. It also
 * exposes JMX operations: a string-driven equality query that returns comma-separated lines, and a
 * printed summary of the master head schema. Subclasses can override the factory methods for
 * versions and transaction managers.
 */
package com.selsaren.store.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.impl.TransactionManager;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Readable implementation of a Datastore.
 */
public class ReadableDatastore implements IReadableDatastore {

	/** Multi-version schema of all the stores that are being managed by the Datastore */
	protected final IMultiVersionDatastoreSchema schema;

	/** The latest version */
	protected volatile WeakReference<IDatastoreVersion> latest;

	/** The HEAD of master */
	protected volatile WeakReference<IDatastoreVersion> head;

	/**
	 * Creates a Datastore on the given schema.
	 * 
	 * @param schema the multi version schema
	 */
	public ReadableDatastore(IMultiVersionDatastoreSchema schema) {
		this.schema = schema;
		// Both caches start empty (head by field default), so the first call to
		// getMostRecentVersion or getHead builds and stores a view.
		this.latest = null;
	}

	@Override
	public IContinuousSelection register(final ISelection selection) {
		return schema.register(selection);
	}

	@Override
	public IContinuousCompositeSelection register(final ICompositeSelection selection, final ITransactionPublishingScheduler partitionScheduler) {
		return schema.register(selection, partitionScheduler);
	}

	@JmxAttribute(desc = "Epoch of the current version")
	public long getCurrentEpoch() {
		return schema.getMostRecentVersion().getEpochId();
	}

	@JmxAttribute(desc = "Epoch of the oldest version")
	public long getOldestEpoch() {
		return schema.getVersionHistory().getOldestEpoch();
	}

	@Override
	public IDatastoreVersion getMostRecentVersion() {
		// The volatile field is read once into a local, so the null check and get() see the same
		// reference even if another thread replaces it meanwhile.
		final WeakReference<IDatastoreVersion> current = latest;
		if (current != null) {
			final IDatastoreVersion currentD = current.get();
			// The cached view is reused only while it is still reachable and its epoch equals the
			// schema's current one; if the cache holds epoch 5 and the schema is now at 6, a new
			// view is built.
			if (currentD != null && currentD.getEpochId() == schema.getMostRecentVersion().getEpochId()) {
				return currentD;
			}
		}
		// Callers racing here may each build a view; the last assignment wins and later calls
		// reuse it. The weak reference lets the view be collected once no caller holds it.
		final IDatastoreVersion dv = createVersion(schema.getMostRecentVersion());
		latest = new WeakReference<>(dv);
		return dv;
	}

	@Override
	public IDatastoreVersion getHead() {
		final WeakReference<IDatastoreVersion> current = head;
		if (current != null) {
			final IDatastoreVersion currentD = current.get();
			// Same caching rule as getMostRecentVersion, but checked against the master head
			// epoch, which can differ from the most recent version's epoch.
			if (currentD != null && currentD.getEpochId() == schema.getHead().getEpochId()) {
				return currentD;
			}
		}
		final IDatastoreVersion dv = createVersion(schema.getHead());
		head = new WeakReference<>(dv);
		return dv;
	}

	@Override
	public IDatastoreVersion getHead(String branch) throws UnknownBranchException {
		// Views of named branches are not cached; each call wraps the schema's current head of
		// that branch.
		return createVersion(schema.getHead(branch));
	}

	@Override
	public Set<String> getBranches() {
		return schema.getBranches();
	}

	/**
	 * @param schemaVersion
	 * @return a {@link IDatastoreVersion} based on the provided schema
	 */
	protected IDatastoreVersion createVersion(ISquashableDatastoreSchemaVersion schemaVersion) {
		return new DatastoreVersion(schemaVersion);
	}

	public IMultiVersionDatastoreSchema getSchema() {
		return schema;
	}

	@Override
	public IDatastoreSchemaMetadata getSchemaMetadata() {
		return schema.getMetadata();
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return schema.getDictionaries();
	}

	/**
	 * @return the {@link IEpochCreator} of the {@link IMultiVersionDatastoreSchema}.
	 */
	@Override
	public IEpochCreator getEpochCreator() {
		// Returns the same epoch manager as getEpochManager, seen through its IEpochCreator
		// interface.
		return schema.getEpochManager();
	}
	
	@Override
	public IEpochManager getEpochManager() {
		return schema.getEpochManager();
	}

	/**
	 * @param schema
	 * @return the {@link IDatastoreSchemaTransactionManager} for the datastore's schema.
	 */
	protected IDatastoreSchemaTransactionManager createSchemaTransactionManager(IMultiVersionDatastoreSchema schema) {
		return new DatastoreSchemaTransactionManager(schema);
	}

	/**
	 * @param schemaTransactionManager
	 * @param logHandler
	 * @return an {@link ITransactionManager}
	 * @throws LogWriteException thrown if log could not be written
	 */
	protected ITransactionManager createTransactionManager(final IDatastoreSchemaTransactionManager schemaTransactionManager, final ILogHandler logHandler)
			throws LogWriteException {
		return new TransactionManager(schemaTransactionManager, logHandler);
	}

	/**
	 * Handles the log write errors that could be thrown by the constructor of a {@link TransactionManager}.
	 * 
	 * @param e the exception
	 * 
	 * @throws QuartetRuntimeException always thrown
	 */
	public static void handleStartLogException(LogWriteException e) throws QuartetRuntimeException {
		// Always throws, so a caller that catches the LogWriteException from
		// createTransactionManager can turn it into an unchecked failure with one call.
		throw new QuartetRuntimeException("Could not build " + Datastore.class.getSimpleName() + ", logging could not start.", e);
	}

	@JmxOperation(desc = "Execute a query on the datastore. Criteria of the form fieldA=value1,ref1/fieldB=value2. Fields of the form fieldA,ref1/fieldB. Can be empty, in this case all fields will be returned", params = { "baseStore", "branch", "criteria", "fields" })
	public Collection<String> executeQuery(String baseStore, String branch, String criteria, String fields) {
		String conditionSeparator = ",";
		String fieldSeparator = ",";
		String operandSeparator = "=";

		// An empty branch argument from JMX is turned into null before it is passed to
		// getHead(String).
		if (branch.isEmpty()) {
			branch = null;
		}

		IDatastoreVersion v = getHead(branch);
		ICondition condition;

		if (criteria.isEmpty()) {
			condition = BaseConditions.True();
		} else {
			// For criteria "fieldA=1,ref1/fieldB=x", the split on commas gives two conditions, and
			// each is then split on "=" into a path and an operand string.
			String[] strConditions = criteria.split(conditionSeparator);
			ICondition[] conditions = new ICondition[strConditions.length];
			for (int i = 0; i < strConditions.length; i++) {
				String strCondition = strConditions[i];
				String[] strConditionOperands = strCondition.split(operandSeparator);
				String path = strConditionOperands[0];
				Object operand;
				try {
					// The operand string is converted using the type that the path has in
					// baseStore in the selected version's schema; any failure becomes an
					// IllegalArgumentException naming the operand and the path.
					operand = DatastoreQueryHelper.parseStrOperand(v.getSchema(), baseStore, path, strConditionOperands[1]);
				} catch (Exception e) {
					throw new IllegalArgumentException("Could not parse operand '" + strConditionOperands[1] + "' for path " + path + ".", e);
				}
				conditions[i] = BaseConditions.Equal(path, operand);
			}
			// All equality conditions must hold together, because they are combined with And.
			condition = BaseConditions.And(conditions);
		}

		List<String> selectedFields;

		if (fields.isEmpty()) {
			// With no fields given, every field reachable from baseStore in the schema's store
			// graph is returned.
			selectedFields = DatastoreQueryHelper.getAllFields(schema.getMetadata().getStoreGraph(), baseStore);
		} else {
			selectedFields = Arrays.asList(fields.split(fieldSeparator));
		}

		// The query runs against the head of the chosen branch, not against the most recent
		// version.
		ICursor result = v.execute(new RecordQuery(baseStore, condition, selectedFields));

		Collection<String> strResult = new ArrayList<String>();
		boolean firstLine = true;
		while (result.next()) {
			IRecordReader r = result.getRecord();
			IRecordFormat rf = result.getRecordFormat();

			int fieldCount = rf.getFieldCount();

			StringBuilder sb = new StringBuilder();
			// A header line of cursor field names is added once, before the first data row; when
			// no record matches, the result is empty and has no header either.
			if (firstLine) {
				// Header line with the field names
				for (int i = 0; i < fieldCount; i++) {
					if (i != 0) {
						sb.append(fieldSeparator);
					}
					sb.append(result.getName(i));
				}
				strResult.add(sb.toString());
			}
			firstLine = false;

			sb = new StringBuilder();
			for (int i = 0; i < fieldCount; i++) {
				if (i != 0) {
					sb.append(fieldSeparator);
				}
				// Values go through StringBuilder.append(Object), so a null value is written as
				// "null"; for fields a,b holding 1 and x the lines are "a,b" and then "1,x".
				sb.append(r.read(i));
			}
			strResult.add(sb.toString());
		}

		return strResult;
	}

	@JmxOperation(name = "Summary of latest version in the master branch", desc = "Collect all information about the latest version (slow)", params = {})
	public String summary() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		// The summary always describes the master head schema, as the operation name states.
		SmartSchemaPrinter.printSchema(getHead().getSchema(), ps);
		return baos.toString();
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		// These entries are published as JMX children, so the schema and its dictionary manager
		// can be browsed under the datastore.
		Map<String, Object> children = new HashMap<String, Object>();
		children.put("Datastore schema", schema);
		children.put("Dictionary Manager", schema.getDictionaryManager());
		return children;
	}

	@Override
	public IDatastoreVersion getVersion(String branch, long epoch) throws AbandonedEpochException {
		// This local shadows the schema field; the value comes from getSchema(), which returns
		// that same field.
		ISquashableDatastoreSchemaVersion schema = getSchema().getVersion(branch, epoch);
		return new DatastoreVersion(schema);
	}

	@Override
	public void stop() {
		final IAdvancedEpochManager epochManager = schema.getEpochManager();
		// Stopping the datastore only stops the schema's epoch manager; the cached views are left
		// as they are.
		epochManager.stop();
	}
}
