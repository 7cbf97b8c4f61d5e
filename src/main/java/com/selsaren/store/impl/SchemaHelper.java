package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper methods around the database schema.
 */
public class SchemaHelper {

	private SchemaHelper() {
	}

	/**
	 * Human-readable message indicating that the store named <code>unknownStore</code> was requested but
	 * <code>schemaMetadata</code> does not contain it.
	 * 
	 * @param schemaMetadata
	 *            The current schema metadata, that doesn't contain <code>unknownStore</code>.
	 * @param unknownStore
	 *            The name of the store we're looking for.
	 * @return The human-readable message indicating that the store named <code>unknownStore</code> was requested but
	 *         <code>schemaMetadata</code> does not contain it.
	 */
	public static String unknownStoreMessage(IDatastoreSchemaMetadata schemaMetadata, String unknownStore) {
		// The store names come from schemaMetadata, so the message lists only stores that exist in
		// the schema.
		return "There is no store named '" + unknownStore + "' in the schema, available stores are: '"
				+ schemaMetadata.getStoreNames() + ".";
	}

	/**
	 * Gets the dictionary for a referenced field.
	 */
	public static final <ST extends IStore<ST, ?>, RT extends IReference<ST>> IDictionary<Object> getDictionary(
			String[] fieldPath, IStoreMetadata baseStore, ISchemaDictionaryProvider dictionaries) {
		IStoreMetadata store = getStoreMetadata(baseStore, fieldPath);
		// A null store means either a reference or the final field was not found. explainPathError
		// tells which one.
		if (store == null)
			throw new ConfigurationException("The field " + Arrays.toString(fieldPath) + " is incorrect.",
					explainPathError(baseStore, Arrays.asList(fieldPath)));
		String storeName = store.getName();
		String fieldName = SchemaHelper.getField(fieldPath);
		// The dictionary is keyed by the name of the store where the path ends, not by the base
		// store.
		return dictionaries.getDictionary(storeName, fieldName);
	}

	/**
	 * Gets the writable dictionary of the field of store at index.
	 */
	public static IWritableDictionary<Object> getWritableDictionary(IMultiVersionDatastoreSchema schema, int storeId, int fieldId) {
		// The schema metadata maps the store and field pair to a dictionary id in the bank. The
		// ids given here are not range-checked in this method.
		return schema.getDictionaryBank().getDictionary(schema.getMetadata().getDictionaryId(storeId, fieldId));
	}

	/**
	 * Gets the format of the given selection.
	 */
	public static <ST extends IStore<ST, ?>, RT extends IReference<ST>> IByteRecordFormat getFormat(
			final IDatastoreSchema<ST, RT> schema, ISelection selection) {
		List<ISelectionField> fields = selection.getFields();
		List<String> paths = new ArrayList<String>(fields.size());
		List<String> names = new ArrayList<String>(fields.size());
		for (ISelectionField f : fields) {
			names.add(f.getName());
			paths.add(f.getExpression());
		}
		// Paths are resolved from the selection's base store, so each expression must start there.
		// An unknown base store is not handled here.
		return getFormat(schema.getStore(selection.getBaseStore()).getMetadata(), paths, names);
	}

	/**
	 * Gets a record format for a list of field paths and names
	 * 
	 * @param baseStore
	 *            the store from which the path starts
	 * @param paths
	 *            the list of paths containing the path names, must have the same size as <code>fieldNames</code>
	 * @param fieldNames
	 *            the list containing the selection names, must have the same size as <code>paths</code>
	 * @return a new record format having the provided field names
	 * @throws IllegalArgumentException
	 *             if the lists do not have the same size or a path is invalid
	 */
	public static IByteRecordFormat getFormat(IStoreMetadata baseStore, List<String> paths, List<String> fieldNames) throws IllegalArgumentException {
		// Names are matched to paths by position, so a size mismatch would mislabel columns or
		// overrun the arrays.
		if( paths.size() != fieldNames.size()) {
			throw new IllegalArgumentException("The 2 lists do not have the same sizes: " + paths.toString() + " , " + fieldNames.toString());
		}

		int[] typesArray = new int[paths.size()];
		Object[] defaultValues = new Object[paths.size()];
		Class<?>[] contentClasses = new Class[paths.size()];
		{
			int fieldId = 0;
			for (String path : paths) {
				// Paths use '/' between reference names, with the field last. For example,
				// "BtoA/CtoB/name" gives two hops and then the field name.
				String[] splitPath = path.split("/");
				IStoreMetadata store = getStoreMetadata(baseStore, splitPath);

				if (store == null) {
					throw new IllegalArgumentException(explainPathError(baseStore, Arrays.asList(splitPath)));
				}

				String fieldName = getField(splitPath);
				int fieldIndex = StoreUtils.getFieldIndex(store.getStoreFormat(), fieldName);
				// getStoreMetadata has already checked that the field exists. This check guards
				// against StoreUtils.getFieldIndex reporting otherwise.
				if (fieldIndex == -1) {
					throw new IllegalArgumentException("There is no field named '" + fieldName + "' in store " + store.getName());
				}

				// Content class, type and default are all copied from the store's own format at
				// fieldIndex. This way the new format at position fieldId describes exactly the
				// same values as the source field.
				contentClasses[fieldId] = store.getStoreFormat().getRecordFormat().getContentClass(fieldIndex);
				typesArray[fieldId] = store.getStoreFormat().getRecordFormat().getType(fieldIndex);
				defaultValues[fieldId] = store.getStoreFormat().getRecordFormat().getDefault(fieldIndex);
				fieldId++;
			}
		}

		// The output fields are named by fieldNames, not by their paths, and are ordered as the
		// input lists are.
		return new RecordFormat(fieldNames.toArray(new String[0]), defaultValues, contentClasses, typesArray);
	}

	/**
	 * Gets a record format for a list of field paths.
	 * 
	 * @param baseStore
	 *            the store from which the path starts
	 * @param paths
	 *            the list of paths
	 * @return a new record format having the provided field names
	 * @throws IllegalArgumentException
	 *             if a path is invalid
	 */
	public static IByteRecordFormat getFormat(IStoreMetadata baseStore, List<String> paths) throws IllegalArgumentException {
		// Each path is used as its own field name. The resulting names therefore contain '/' when
		// a path crosses references.
		return getFormat(baseStore, paths, paths);
	}

	/**
	 * Undictionarizes the <code>format</code> record format, that is transforms all dictionary fields into their
	 * undictionarized version.
	 */
	public static IRecordFormat undictionarize(IRecordFormat format, Records.IDictionaryProvider dictionaries) {
		final int fieldCount = format.getFieldCount();
		// Creates an identical format
		final String[] fieldNames = new String[fieldCount];
		final int[] types = new int[fieldCount];
		Object[] defaultValues = new Object[fieldCount];
		Class<?>[] contentClasses = new Class[fieldCount];

		for (int i = 0; i < fieldCount; i++) {
			fieldNames[i] = format.getFieldName(i);
			final int type = format.getType(i);
			// Only the type changes. Names, content classes and the positions of fields stay the
			// same, so index i still refers to the same field.
			types[i] = Types.undictionarize(type);
			contentClasses[i] = format.getContentClass(i);
			Object def = format.getDefault(i);
			// if the type is dictionnary, we take the dico version of the default value.
			// otherwise we take the field's default value.
			defaultValues[i] = Types.isDictionary(type) ? dictionaries.getDictionary(i).read((int) def) : def;
		}

		final IRecordFormat undictionarizedFormat = new RecordFormat(fieldNames, defaultValues, contentClasses, types);
		return undictionarizedFormat;
	}

	/**
	 * Get the metadata of the store reached following <code>path</code>.
	 * 
	 * @return <code>null</code> if such a store doesn't exist.
	 */
	public static IStoreMetadata getStoreMetadata(final IDatastoreSchemaMetadata schemaMetadata, final String baseStore, final String[] path) {
		// The start store is looked up by name, and a missing name yields null rather than an
		// exception.
		final Map<String, IStoreMetadata> storesByName = schemaMetadata.getStoreGraph();
		final IStoreMetadata startStore = storesByName.get(baseStore);
		if (startStore == null)
			return null;
		return getStoreMetadata(startStore, path);
	}

	/**
	 * Get the metadata of the store reached following <code>path</code> from <code>baseStore</code>.
	 * 
	 * @return <code>null</code> if such a store doesn't exist.
	 */
	public final static IStoreMetadata getStoreMetadata(IStoreMetadata baseStore, final String[] path) {
		return getStoreMetadata(baseStore, path, 0);
	}

	/**
	 * Gets the metadata of the store named <code>storeName</code>, throwing if no such store exists.
	 * 
	 * @throws ConfigurationException
	 */
	public static IStoreMetadata getStoreMetadataOrFail(String storeName, IDatastoreSchemaMetadata schema) throws ConfigurationException {
		final IStoreMetadata store = schema.getStoreMetadata(storeName);
		// Unlike the lookup variants, this one throws. The message lists the valid names to help
		// fix a misspelling.
		if (store == null)
			throw new ConfigurationException("There is no store named '" + storeName + "' in the schema.", "Check spelling, available stores are: '"
					+ schema.getStoreNames());
		return store;
	}

	/**
	 * Re-writes a full path e.g. <code>A/BtoA/CtoB/name</code> starting getStore A into a cropped path starting getStore <code>newBaseStore</code>.
	 */
	public static String[] rewritePath(IDatastoreSchemaMetadata schemaMetadata, String baseStore, String[] path, String newBaseStore) {
		// The same store means nothing needs cropping. The given array is returned itself, not a
		// copy.
		if (baseStore.equals(newBaseStore))
			return path;
		final Map<String, IStoreMetadata> storesByName = schemaMetadata.getStoreGraph();
		IStoreMetadata currentStore = storesByName.get(baseStore);
		if (currentStore == null)
			throw new IllegalArgumentException("There is no store named '" + baseStore + "' in the schema");
		// Only the first length-1 elements are walked as references, because the last one is the
		// field. The walk stops at the first hop that lands on newBaseStore.
		for (int i = 0; i < path.length - 1; i++) {
			final String referenceName = path[i];

			final List<IReferenceMetadata> references = currentStore.getReferencesMetadata();

			boolean foundReference = false;
			for (IReferenceMetadata reference : references) {
				if (reference.getName().equals(referenceName)) {
					currentStore = reference.getTargetStoreMetadata();
					// Returns the suffix after the matching reference. For example, with path
					// {BtoA, CtoB, name}, if CtoB leads to newBaseStore, then i = 1 and the result
					// is {name}.
					if (currentStore.getName().equals(newBaseStore))
						return Arrays.copyOfRange(path, i + 1, path.length);
					foundReference = true;
					break;
				}
			}
			if (foundReference == false)
				throw new IllegalArgumentException("There is no reference named '" + referenceName + ". The references are: "
						+ currentStore.getReferencesMetadata().toString());
		}
		// Reached when every reference resolved but none of them led to newBaseStore. This
		// includes a path that holds only a field name.
		throw new IllegalArgumentException("Cannot find the store " + newBaseStore + " in the path " + Arrays.toString(path));
	}

	/**
	 * Follows the references of <code>path</code> starting from <code>baseStore</code> and returns the reached store.
	 * 
	 * e.g.
	 * <code>#followReferences(schema, "A", {"BtoA", "CtoB"})</code>
	 * 
	 * @return <code>null</code> if one of the references doesn't exist.
	 */
	public final static IStoreMetadata followReferences(final IDatastoreSchemaMetadata schemaMetadata, final String baseStore, final String[] path) {
		final Map<String, IStoreMetadata> storesByName = schemaMetadata.getStoreGraph();
		// The start store is looked up by name, and a missing name yields null rather than an
		// exception.
		final IStoreMetadata startStore = storesByName.get(baseStore);
		if (startStore == null)
			return null;
		return followReferences(startStore, path, 0);
	}

	/**
	 * Returns a human readable explanation about why path didn't go through.
	 * 
	 * @return <code>null</code> if the complete path was found, or an explanation of what went wrong
	 */
	public final static String explainPathError(IDatastoreSchemaMetadata schema, String baseStoreName, String[] path) {
		if (schema == null)
			return "Schema is null";
		// An empty path has no field, so it is rejected before the store lookup.
		if (path.length < 1)
			return "Path " + Arrays.toString(path) + " must at least contain a field name";
		IStoreMetadata s = schema.getStoreMetadata(baseStoreName);
		if (s == null) {
			return SchemaHelper.unknownStoreMessage(schema, baseStoreName);
		} else {
			return explainPathError(s, Arrays.asList(path));
		}
	}

	/**
	 * same as {@link #explainPathError(IDatastoreSchemaMetadata, String, String[])}, starting from <code>store</code>
	 */
	public final static String explainPathError(IStoreMetadata store, Iterable<String> path) {
		IStoreMetadata s = store;
		Iterator<String> it = path.iterator();
		// Callers are expected to pass a non-empty path. With assertions disabled, an empty path
		// falls through and returns null, as if the path were valid.
		assert (it.hasNext());
		while (it.hasNext()) {
			String next = it.next();
			// Whether more elements follow decides the role of this element: a reference when more
			// follow, the field when it is last.
			if (it.hasNext()) {
				// then this field is assumed to be a reference, and we search for it in s.getReferences()
				final List<String> availableReferences = new LinkedList<String>();
				boolean found = false;
				for (IReferenceMetadata r : s.getReferencesMetadata()) {
					if (r.getName().equals(next)) {
						s = r.getTargetStoreMetadata();
						found = true;
						break;
					} else
						availableReferences.add(r.getName());
				}
				// The message names s, which is still the store where the lookup failed, because s
				// changes only on a match.
				if (!found) {
					return "Store " + s.getName() + " has no reference named " + next + ", its references are " + availableReferences;
				}
			} else {
				// last field of the path is expected to be in this store, otherwise fail.
				final IRecordFormat rf = s.getStoreFormat().getRecordFormat();
				final List<String> availableFieldNames = new ArrayList<String>(rf.getFieldCount());
				for (int i = 0; i < rf.getFieldCount(); i++) {
					String fieldName = rf.getFieldName(i);
					if (fieldName.equals(next))
						return null;
					else
						availableFieldNames.add(fieldName);
				}

				return "Store " + s.getName() + " has no field named " + next + ", its fields are " + availableFieldNames;

			}
		}
		// Only reachable for an empty path, because the last element always returns from within
		// the loop.
		return null;

	}

	/**
	 * The field is the last element of the path.
	 */
	public final static String getField(final String... path) {
		// Throws for an empty path. Callers must pass at least the field name.
		return path[path.length - 1];
	}

	/**
	 * The List counterpart of getField(String...), with the same rule that the field is the last
	 * element. Throws for an empty list.
	 */
	public final static String getField(final List<String> path) {
		return path.get(path.size() - 1);
	}

	/**
	 * Please use {@link #getStoreMetadata(IDatastoreSchemaMetadata, String, String[])} instead
	 * 
	 * Get the metadata of the store reached following <code>path</code>.
	 * 
	 * @return <code>null</code> if such a store doesn't exist.
	 */
	protected final static IStoreMetadata getStoreMetadata(IStoreMetadata currentStore, String[] path, int position) {
		// Recursion ends at the last path element, which names a field and not a reference. The
		// store counts as reached only if it has that field. An empty path gives position 0 != -1,
		// so the lookup goes on and path[0] throws ArrayIndexOutOfBoundsException.
		if (position == path.length - 1) {
			// correspond to the field, like "stringField"
			final String fieldName = path[path.length - 1];

			if (StoreUtils.getFieldIndex(currentStore.getStoreFormat(), fieldName) < 0)
				return null;
			else
				return currentStore;
		}

		final String referenceName = path[position];

		// The first reference whose name matches is followed. If no reference matches, the method
		// returns null rather than throwing, so callers must check for null.
		for (IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
			if (reference.getName().equals(referenceName))
				return getStoreMetadata(reference.getTargetStoreMetadata(), path, position + 1);
		}
		return null;
	}

	/**
	 * Follows the references of <code>path</code> from <code>position</code> on.
	 * 
	 * @return <code>null</code> if one of the references doesn't exist.
	 */
	private final static IStoreMetadata followReferences(IStoreMetadata currentStore, String[] path, int position) {
		// A null path or a fully consumed path means no more hops, so the current store is
		// returned. Unlike getStoreMetadata, every element is treated as a reference name and none
		// as a field.
		if ((path == null) || (position == path.length)) {
			return currentStore;
		}

		final String referenceName = path[position];

		for (IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
			if (reference.getName().equals(referenceName))
				return followReferences(reference.getTargetStoreMetadata(), path, position + 1);
		}
		return null;
	}

}
