package com.selsaren.store.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.vector.IVector;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Validator that can be used on the description of a datastore to check that it is correctly setup.
 */
public class SchemaConfigurationValidator {

	/** The logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(SchemaConfigurationValidator.class);

	/** The schema to validate */
	protected final IDatastoreSchemaDescription schema;

	/** The store by their names. */
	protected final Map<String, IStoreDescription> storesByName;

	/**
	 * Creates a validator for the given schema.
	 *
	 * @param schemaDescription The schema to validate
	 */
	public SchemaConfigurationValidator(IDatastoreSchemaDescription schemaDescription) {
		this.schema = schemaDescription;
		this.storesByName = new HashMap<>();

	}

	/**
	 * Checks that the schema is correctly defined.
	 */
	public void validate() {
		for (IStoreDescription storeDescription : schema.getStoreDescriptions()) {
			validate(storeDescription);
			// The store is registered only after it passes validation, so the duplicate-name check
			// in validate(store) sees only earlier stores. The second store with a given name is
			// the one reported.
			storesByName.put(storeDescription.getName(), storeDescription);
		}

		// References are checked only once every store is in storesByName, because
		// checkStoreExists and checkFields resolve stores through that map.
		for (IReferenceDescription referenceDescription : schema.getReferenceDescriptions()) {
			validate(referenceDescription);
		}

		// Cycle detection runs after every reference has passed validation, so each edge joins two
		// stores that were added as nodes just before. A self-reference or a loop through several
		// stores is rejected here.
		checkIsAcyclic(storesByName.keySet(), schema.getReferenceDescriptions());

		// check unicity of reference names by source:
		// A given source store can't have two references with the same name
		Map<String, Set<String>> referencesByStore = new HashMap<>();

		// first, populate with empty entries for all stores
		for (IStoreDescription storeDescription : schema.getStoreDescriptions()) {
			// Every store starts with an empty set, so a store that owns no reference still has an
			// entry.
			referencesByStore.put(storeDescription.getName(), new HashSet<>());
		}

		// now add references by owner
		for (IReferenceDescription referenceDescription : schema.getReferenceDescriptions()) {
			String ownerStore = referenceDescription.getOwnerStore();
			String name = referenceDescription.getName();
			// get never returns null here, because validate(reference) has already confirmed that
			// the owner store exists. add returns false on a repeated name within the same owner;
			// the same name on different owners is allowed.
			boolean isNew = referencesByStore.get(ownerStore).add(name);

			if (!isNew) {
				throw new ConfigurationException("There are two references named '" + name + "' owned by store '" + ownerStore + "'.",
						"Rename one of these references.");
			}

		}

		// This check only logs a warning and never throws, so it runs after all the checks that
		// can throw.
		validateKeyFieldsReference();
	}

	/**
	 * Checks that each reference to a store with a key uses all the key fields of the target store. When a reference
	 * only uses a strict subset of those key fields, a warning is logged, since this is likely a configuration mistake.
	 */
	protected void validateKeyFieldsReference() {
		Map<String, List<String>> keyFieldsByStore = new HashMap<>();
		for (IStoreDescription storeDescription : schema.getStoreDescriptions()) {
			keyFieldsByStore.put(storeDescription.getName(), storeDescription.getKeyFields());
		}

		for (IReferenceDescription referenceDescription : schema.getReferenceDescriptions()) {
			String targetStore = referenceDescription.getTargetStore();

			// The target store and its non-null key list are guaranteed by the earlier checks.
			// Copying the key list into a set ignores its order.
			Set<String> targetStoreKeyFields = new HashSet<>(keyFieldsByStore.get(targetStore));
			if (0 == targetStoreKeyFields.size()) {
				// reference should be an access to a target store that has no key.
				continue;
			}

			// Only the target-side field names are collected. Duplicates were already rejected by
			// checkFields.
			Set<String> referencedFields = new HashSet<>(targetStoreKeyFields.size());
			for (IPair<String, String> map : referenceDescription.getFieldsMapping()) {
				referencedFields.add(map.getRight());
			}
			// Only warn when the referenced fields are a strict subset of the target store key.

			if (targetStoreKeyFields.containsAll(referencedFields) && targetStoreKeyFields.size() != referencedFields.size()) {
				// The reference reference only a subset of its target store key
				LOGGER.warning("The reference " + referenceDescription.getName() + " from store "
						+ referenceDescription.getOwnerStore() + " references a set of fields " + referencedFields
						+ " of the store " + targetStore
						+ " which is only a subset of its key fields " + targetStoreKeyFields + ". This is likely to be a configuration mistake: "
						+ "doing this will effectively add a primary index on " + referencedFields + ", adding a unique key constraint on those fields. "
						+ "You might either want to reduce the size of the primary index of the store " + targetStore
						+ " or add the missing fields to the reference " + referenceDescription.getName()
						+ ". If this configuration is intentional and you are already aware of this, you can ignore this warning.");
			}
		}
	}

	/**
	 * Checks the existence of a store, given its name. The checker checks that the is a non empty name, non null and
	 * refers to the one descripted in the schema.
	 * 
	 * @param storeName The name of the store to check the existence
	 * @param errorMessageSubject the long error message to display if the store doesn't exists, the field, the
	 *          reference, ...
	 * 
	 * @throws ConfigurationException if the store doesn't exist.
	 */
	protected void checkStoreExists(String storeName, String errorMessageSubject) {

		// A null name and an empty name are both rejected before any map lookup.
		if (storeName == null || storeName.isEmpty()) {
			throw new ConfigurationException(errorMessageSubject + " is on a invalid store name", "Give a non empty store name.");
		}

		// storesByName holds only stores that validate() has already processed. Called before the
		// store loop finishes, this would report a later store as missing.
		if (storesByName.get(storeName) == null) {
			throw new ConfigurationException(errorMessageSubject + " refers to the store " + storeName + " which does not exist.",
					"Refer to one of the existing stores: " + storesByName.keySet() + ".");
		}

	}

	/**
	 * Checks the existence of a field for a given store.
	 *
	 * @param storeDescription Store containing the field
	 * @param fieldName name of the field to check
	 * @param errorMessageSubject the long error message to display if the field doesn't exists, the field, the
	 *          reference, ...
	 * 
	 * @throws ConfigurationException if the field doesn't exist.
	 * 
	 */
	protected void checkFieldExists(IStoreDescription storeDescription, String fieldName, String errorMessageSubject) {

		// Both a null return and a field name absent from the store fail here.
		if (storeDescription.getField(fieldName) == null) {
			throw new ConfigurationException(errorMessageSubject + " refers to the field " + fieldName + " of the store "
					+ storeDescription.getName() + " which does not exist.",
					"Refer to one of the existing fields of this store: " + storeDescription.getFields() + ".");
		}

	}

	/**
	 * Checks the existence of all the fields of a given list.
	 * 
	 * @param storeName name of the store containing the fields
	 * @param fieldsNames name of the fields to check the existence
	 * @param errorMessageSubject the long error message to display if the field doesn't exists, the field, the
	 *          reference, ...
	 * @throws ConfigurationException if a field doesn't exist.
	 */
	protected void checkFields(String storeName, List<String> fieldsNames, String errorMessageSubject) {

		IStoreDescription store = storesByName.get(storeName);
		// The caller must have checked the store with checkStoreExists first. Without assertions
		// enabled, a missing store surfaces later as a NullPointerException.
		assert null != store : storeName;
		checkFields(store, fieldsNames, errorMessageSubject);
	}

	/**
	 * Checks the existence of all the fields of a given list.
	 * 
	 * @param store the store containing the fields
	 * @param fieldsNames name of the fields to check the existence
	 * @param errorMessageSubject the long error message to display if the field doesn't exists, the field, the
	 *          reference, ...
	 * @throws ConfigurationException if a field doesn't exist.
	 */
	protected void checkFields(IStoreDescription store, List<String> fieldsNames, String errorMessageSubject) {

		// A null list and an empty list are both rejected, so every reference or optimization
		// names at least one field.
		if (fieldsNames == null || fieldsNames.isEmpty()) {
			throw new ConfigurationException(errorMessageSubject + " is refereing an invalid list of fields",
					"Give a non empty list of fields.");
		}

		for (String fieldName : fieldsNames) {
			checkFieldExists(store, fieldName, errorMessageSubject);
		}

		// Duplicates are detected by size. For example, [a, b, a] gives a set of 2 against a list
		// of 3.
		Set<String> unicityTester = new HashSet<>(fieldsNames);
		if (unicityTester.size() < fieldsNames.size()) {
			throw new ConfigurationException(errorMessageSubject + " refers twice to the same fields on the store " + store.getName() + ".",
					"Remove duplicate fields from " + fieldsNames);
		}

	}

	/**
	 * Checks that a reference is correctly defined. Note that verifying one reference does not not verify them all,
	 * cyclicity should be tested on the overall reference set.
	 * 
	 * @param reference reference to validate.
	 */
	protected void validate(IReferenceDescription reference) {
		checkStoreExists(reference.getOwnerStore(), reference.toString());
		checkStoreExists(reference.getTargetStore(), reference.toString());

		// The name is checked after the stores, so a reference with both a bad store and no name
		// reports the store first.
		if (reference.getName() == null || reference.getName().isEmpty()) {
			throw new ConfigurationException(reference.toString() + " has no reference name.", "Define a non empty reference name.");
		}

		if (reference.getFieldsMapping() == null || reference.getFieldsMapping().isEmpty()) {
			throw new ConfigurationException("Reference " + reference.getName() + " defines no field mapping.", "Define a non empty field mapping for this reference.");
		}

		// The two lists keep the mapping order, so the owner and target fields stay paired by
		// position.
		List<String> ownerFields = new ArrayList<>(reference.getFieldsMapping().size());
		List<String> targetFields = new ArrayList<>(reference.getFieldsMapping().size());
		for (IPair<String, String> mapping : reference.getFieldsMapping()) {
			ownerFields.add(mapping.getKey());
			targetFields.add(mapping.getValue());
		}

		// The existence checks come before the loop below, so getField there never returns null
		// and checkSameType gets real descriptions.
		checkFields(reference.getOwnerStore(), ownerFields, reference.toString());
		checkFields(reference.getTargetStore(), targetFields, reference.toString());

		for (IPair<String, String> mapping : reference.getFieldsMapping()) {
			// getKey and getLeft, and getValue and getRight, are used interchangeably for the
			// owner and target sides of the pair.
			IFieldDescription ownerField = storesByName.get(reference.getOwnerStore()).getField(mapping.getLeft());
			IFieldDescription targetField = storesByName.get(reference.getTargetStore()).getField(mapping.getRight());

			checkSameType(ownerField, targetField, reference);

		}

	}

	/**
	 * Checks that a reference set is acyclic.
	 * 
	 * @param storeNames stores of the schema
	 * @param references references of the this schema
	 */
	protected void checkIsAcyclic(Collection<String> storeNames, Collection<? extends IReferenceDescription> references) {
		DirectedMultiGraph<String, String, IReferenceDescription> graph = new DirectedMultiGraph<>();

		for (String store : storeNames) {
			// Every store becomes a node, including stores that no reference touches.
			graph.addNode(store, store);
		}

		for (IReferenceDescription ref : references) {
			// Edges go from the owner store to the target store. This is a multigraph, so several
			// references between the same pair of stores are kept.
			graph.addEdge(ref.getOwnerStore(), ref.getTargetStore(), ref);
		}

		if (!graph.isAcyclic()) {
			throw new ConfigurationException("Cyclic references are forbidden, and the following cycles have been found: " + graph.getCycles() + ".",
					" Remove the cyclic references.");
		}
	}

	/**
	 * Checks that two fiels connected by a reference have the same basic type <i>INT, FLOAT, STRING, ...</i>.
	 *
	 * @param owner field description of the owner field
	 * @param target field description of the target field
	 * @param reference The reference to be checked
	 * 
	 * @throws ConfigurationException if the reference is not correctly defined.
	 */
	protected void checkSameType(IFieldDescription owner, IFieldDescription target, IReferenceDescription reference) {
		// Different data type strings are accepted when their literal types share a content type.
		// Only a mismatch in content type is an error.
		if (!owner.getDataType().equals(target.getDataType())) {
			int ownerContent = LiteralType.getType(owner.getDataType()).getContentType();
			int targetContent = LiteralType.getType(target.getDataType()).getContentType();

			if (ownerContent != targetContent) {

				throw new ConfigurationException("The reference " + reference.getName()
						+ " is between two fields of different type. "
						+ "Field '" + owner.getName() + "' of store '" + reference.getOwnerStore() + "' is '" + owner.getDataType() + "' whereas "
						+ "field '" + target.getName() + "' of store '" + reference.getTargetStore() + "' is of type '" + target.getDataType() + "'.",
						"Use the same type for both fields.");

			}
		}
	}

	/**
	 * Checks that an optimization definition is correctly defined.
	 * 
	 * @param optimization Definition of optimization
	 * @param store the associated store description
	 * 
	 * @throws ConfigurationException if the optimization is not correctly defined.
	 */
	protected void validate(IOptimizationDescription optimization, IStoreDescription store) {
		// Optimizations must name existing, non-duplicated fields. isDictionarizedOrIndexed relies
		// on this to call getFieldsNames without a null check.
		checkFields(store, optimization.getFieldsNames(), optimization.toString());
	}

	/**
	 * Validate the partitioning of the store, if any. Note: The validation stops at the first field not
	 * dictionarized or indexed.
	 *
	 * @param store The store to validate
	 */
	protected void validatePartitioning(IStoreDescription store) {
		IPartitioningDescription partitioning = store.getPartitioning();
		// A store without partitioning needs no further check.
		if (partitioning == null) {
			return;
		}

		for (String field : partitioning.getPartitioningFields()) {
			// The first partitioning field that is neither dictionarized nor indexed stops
			// validation.
			if (!isDictionarizedOrIndexed(store, field)) {
				throw new ConfigurationException("Partitioning field " + field + " is not dictionarized.", "Use only dictionarized fields for partitioning.");
			}
		}
	}

	/**
	 * Checks that a field of a given store is dictionarized. This methods returns <code>true</code> if the field is
	 * part of the key, an owner field of an indexed reference, or declared in a dictionary or index optimization.
	 *
	 * @param store The store description to check
	 * @param field The field name to be checked
	 * @return <code>true</code> if the field is dictionarized or indexed in the given store description,
	 *         <code>false</code> otherwise
	 */
	protected boolean isDictionarizedOrIndexed(IStoreDescription store, String field) {
		// Check key first
		List<String> keyFields = store.getKeyFields();
		// The key list may be null, because this method can be called outside validate(store),
		// which rejects null keys.
		if (keyFields != null && keyFields.contains(field)) {
			return true;
		}

		// Check reference
		for (IReferenceDescription reference : schema.getReferenceDescriptions()) {

			// Only indexed references count. Such a reference counts only when this store owns it
			// and its owner-side field has the given name.
			if (!reference.isIndexed() || reference.getOwnerStore() == null || !reference.getOwnerStore().equals(store.getName())) {
				continue;
			}

			for (IPair<String, String> pair : reference.getFieldsMapping()) {
				if (pair.getLeft().equals(field)) {
					return true;
				}
			}
		}

		// Check optimizations
		for (IOptimizationDescription optimization : store.getOptimizationDescriptions()) {

			IOptimizationDescription.Optimization optimizationType = optimization.getType();
			// Only DICTIONARY and INDEX optimizations make a field qualify. Other optimization
			// types are skipped.
			if (optimizationType != IOptimizationDescription.Optimization.DICTIONARY
					&& optimizationType != IOptimizationDescription.Optimization.INDEX) {
				continue;
			}

			List<String> fieldNames = optimization.getFieldsNames();
			if (fieldNames.contains(field)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks that a store description is correctly defined: its name, fields, optimization, partitioning, etc.
	 * 
	 * @param store Store to validate.
	 * 
	 * @throws ConfigurationException if the store is not correctly defined.
	 */
	protected void validate(IStoreDescription store) {

		// The name is checked first because every later message includes it.
		if (store.getName() == null || store.getName().isEmpty()) {
			throw new ConfigurationException("Store descriptions has illegal store name.", "Give a non empty name for this store.");
		}

		// An empty key list means the store has no key. Only null is refused.
		if (store.getKeyFields() == null) {
			throw new ConfigurationException("Store " + store.getName() + " key fields list is null.", "Use an empty list if you don't want to declare a key.");
		}

		if (store.getFields() == null || store.getFields().isEmpty()) {
			throw new ConfigurationException("No field defined in description of store '" + store.getName() + "'", "Add fields descriptions to this store.");
		}

		// Each key field must be a declared field of this store.
		for (String keyField : store.getKeyFields()) {
			if (store.getField(keyField) == null) {
				throw new ConfigurationException("Store " + store.getName() + " uses field " + keyField
						+ " as key although it is not declared as field of this store.",
						"Use only fields from (" + getFieldNames(store) + ") in your key fields.");
			}
		}

		// This runs after the store's own structural checks. A duplicate store that is also
		// malformed reports the structural error instead.
		if (storesByName.get(store.getName()) != null) {
			throw new ConfigurationException("There are at least two stores with the name " + store.getName() + " in this schema", "Rename one of them.");
		}

		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for a null one. The two cases produce distinct messages.
		try {
			IStoreDescription.StorageType.valueOf(store.getStorageType());
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException(
					"Storage type '" + store.getStorageType() + "' for store '" + store.getName() + "' is not valid.",
					"Use one of " + Arrays.toString(IStoreDescription.StorageType.values()),
					e);
		} catch (NullPointerException e) {
			throw new ConfigurationException("No Storage type defined for store '" + store.getName() + "'.",
					"Use one of " + Arrays.toString(IStoreDescription.StorageType.values()), e);
		}

		for (IFieldDescription fieldDescription : store.getFields()) {
			validate(fieldDescription, store.getName());
		}

		// Optimizations are optional, so a null list is allowed.
		if (store.getOptimizationDescriptions() != null) {
			for (IOptimizationDescription optimizationDescription : store.getOptimizationDescriptions())
				validate(optimizationDescription, store);
		}

		// Partitioning is validated last, after the optimization field lists have been checked.
		validatePartitioning(store);

	}

	/**
	 * Utility method to extract the names of the fields of a store as a list
	 * 
	 * @param s the store description
	 * @return string with comma separated field names
	 */
	protected String getFieldNames(IStoreDescription s) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// For fields a, b and c, the result is "a, b, c". A store with no fields gives an empty
		// string.
		for (IFieldDescription fd : s.getFields()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(fd.getName());
		}
		return sb.toString();
	}

	/**
	 * Checks that a field description is correct.
	 * 
	 * @param fieldDescription the field description to be checked
	 * @param storeName the store containing that field
	 * 
	 * @throws ConfigurationException if the field description is not correctly defined.
	 */
	protected void validate(IFieldDescription fieldDescription, String storeName) {
		String name = fieldDescription.getName();
		// Null and empty names get separate messages. Both are checked before the name is used in
		// errorMessagePrefix.
		if (name == null) {
			throw new ConfigurationException("A field of the store " + storeName + " has a null name", "Define a non null field name for all fields of this store.");
		}

		if (name.isEmpty()) {
			throw new ConfigurationException("A field of the store " + storeName + " has an empty name", "Define a non empty name for all fields of this store.");
		}

		String errorMessagePrefix = "Field " + name + " of store " + storeName;
		String dataType = fieldDescription.getDataType();
		if (fieldDescription.getDataType() == null) {
			throw new ConfigurationException(errorMessagePrefix + " has a null dataType", "Use one of " + Registry.getPlugin(ILiteralType.class).keys());
		}
		// The data type string is resolved through the ILiteralType plugin registry. An unknown
		// string yields null.
		ILiteralType type = Registry.getPlugin(ILiteralType.class).valueOf(dataType);

		if (type == null) {
			throw new ConfigurationException(errorMessagePrefix + " has an incorrect data type '" + fieldDescription.getDataType() + "'.",
					"Use one of " + Registry.getPlugin(ILiteralType.class).keys());
		}

		// The default value depends on both the field description and the resolved type, so it is
		// computed only after the type is known.
		Object defaultValue = StoreFactory.getDefaultValue(fieldDescription, type);

		// A non-nullable field must have a non-null default value.
		if (!fieldDescription.isNullable() && defaultValue == null) {
			throw new ConfigurationException(errorMessagePrefix + " has a null default value but is not nullable.",
					"Choose a non null default value for this field.");
		}

		// Check that type of the default value is consistent with the field type.
		if (defaultValue != null) {
			validateDefaultValueType(errorMessagePrefix, defaultValue, type);
		}

		// Verify that only the expected type is in the registry.
		// in other words there is no confusion possible while selecting the type based on the string
		ILiteralType otherType = Registry.getPlugin(ILiteralType.class).valueOf(dataType);
		if (otherType.getContentType() != type.getContentType()) {
			throw new ConfigurationException(errorMessagePrefix + " has a incorrect type.",
					"You have registered multiple literal types that can handle '" + dataType + ": " + type.toString() + " and " + otherType.toString()
							+ ", remove one of them.");

		}
	}

	/**
	 * Checks that a non null default value is compatible with the literal type of its field, either as a plain value,
	 * a typed array or a vector.
	 *
	 * @param errorMessagePrefix prefix of the error messages
	 * @param defaultValue the default value to check
	 * @param type the literal type of the field
	 *
	 * @throws ConfigurationException if the default value does not match the type.
	 */
	protected void validateDefaultValueType(String errorMessagePrefix, Object defaultValue, ILiteralType type) {
		// An array literal type accepts a default value given either as a Java array or as an
		// IVector.
		if (type.isArray()) {
			if (defaultValue.getClass().isArray()) {
				// The default value is defined as a typed array
				Class<?> componentType = defaultValue.getClass().getComponentType();
				if (componentType == null) {
					throw new ConfigurationException(errorMessagePrefix + " has an array data type but its default value is not an array.",
							"Use a default value of type array.");
				}
				// For arrays, primitive components are required where they exist. With an int
				// array type, int[] passes and Integer[] fails. String and Object components have
				// no primitive form.
				if (!isConsistent(type, componentType, true)) {
					throw new ConfigurationException(errorMessagePrefix + " is of type " + type + " but its array default value is not of the correct type.",
							"Use an array default value of the correct array component type. Only primitive types are allowed for numeric arrays.");
				}
			} else {
				// The default is defined as a vector
				if (!(defaultValue instanceof IVector)) {
					throw new ConfigurationException(errorMessagePrefix + " has a default value of the wrong type.",
							"Use a default value with a type compatible with " + type);
				}
				// The vector component type is converted through Types before comparison, so it is
				// compared in the same content-type space as the literal type.
				int componentType = ((IVector) defaultValue).getComponentType();
				if (type.getContentType() != Types.getContentType(componentType)) {
					throw new ConfigurationException(errorMessagePrefix + " is of type " + type + " but its array default value is not of the correct type.",
							"Use a vector default value of the correct vector component type.");
				}
			}
		} else if (!isConsistent(type, defaultValue.getClass(), false)) {
			throw new ConfigurationException(errorMessagePrefix + " has a default value of the wrong type.",
					"Use a default value with a type compatible with " + type);
		}
	}

	/**
	 * Checks whether type and clazz are compatible.
	 * 
	 * @param type A type which extends LiteralType
	 * @param clazz A class
	 * @param primitive shall we use primitive type where it's possible?
	 * 
	 * @return <code>true</code> if the clazz is an instance of the type, <code>false</code> otherwise
	 * 
	 */
	protected boolean isConsistent(ILiteralType type, Class<?> clazz, boolean primitive) {
		Class<?> target;
		// Content type codes: 0 boolean, 48 int, 64 long, 80 float, 96 double, 128 object, 144 string
		switch (type.getContentType()) {
			case 48:
				target = primitive ? int.class : Integer.class;
				break;
			case 64:
				target = primitive ? long.class : Long.class;
				break;
			case 96:
				target = primitive ? double.class : Double.class;
				break;
			case 80:
				target = primitive ? float.class : Float.class;
				break;
			case 144:
				target = String.class;
				break;
			case 128:
				target = Object.class;
				break;
			case 0:
				target = primitive ? boolean.class : Boolean.class;
				break;
			default:
				// A content type outside the listed cases maps to no class, so any default value
				// for it is reported as inconsistent.
				target = null;
				break;
		}
		if (target == null) {
			return false;
		}
		// isAssignableFrom accepts subclasses. For content type 128, the target is Object, so
		// every default value passes.
		return target.isAssignableFrom(clazz);
	}
}
