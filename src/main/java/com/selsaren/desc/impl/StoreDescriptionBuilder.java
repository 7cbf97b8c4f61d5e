/*
 * Collects the settings of a data store through a staged fluent API and turns them into a
 * StoreDescription when build is called. Each stage is an anonymous or inner class returned by a
 * wrapIn method. Its methods forward to the protected mutators of the enclosing builder, so every
 * stage writes to the same builder state. Fields are kept in insertion order, and several calls
 * (asKeyField, indexed, dictionarized, and the allocation settings set by vector fields) act on
 * the most recently added field, so the order of calls decides which field they affect. A vector
 * field is stored as soon as it is declared, and its stage attaches allocation settings to that
 * field before handing control to any other call.
 */
package com.selsaren.desc.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.INumaSelectorDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.part.impl.PartitioningDescription;
import com.selsaren.store.part.impl.PartitioningParser;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.record.DuplicateKeyWithinTransactionException;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.UnknownKeyException;
import com.selsaren.store.record.impl.Records;
import com.selsaren.util.impl.QfsFiles;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder for store descriptions
 */
public class StoreDescriptionBuilder implements IStoreDescriptionBuilder {

	/**
	 * Default field type.
	 */
	protected static final String DEFAULT_FIELD_TYPE = "string";

	/**
	 * Store name.
	 */
	protected String storeName;
	/**
	 * Necessarily ordered fields, so they are insertion ordered.
	 */
	protected final LinkedHashMap<String, IFieldDescription> fields;
	/**
	 * Key fields
	 */
	protected final List<String> keyFields;

	/**
	 * Storage type
	 */
	protected IStoreDescription.StorageType st = IStoreDescription.StorageType.COLUMN;

	/**
	 * Partitioning
	 */
	protected PartitioningDescription partitioning;

	/**
	 * Optimizations
	 */
	protected final Collection<IOptimizationDescription> optimizations;

	/** Set by {@link #updateOnlyIfDifferent()} */
	protected boolean updateOnlyIfDifferent = false;

	/**
	 * Starts at Chunks.DEFAULT_CHUNK_SIZE and is replaced as given by withChunkSize, with no range
	 * check here.
	 */
	protected int chunkSize = Chunks.DEFAULT_CHUNK_SIZE;

	/** see {@link #withDuplicateKeyWithinTransaction(ADuplicateKeyWithinTransactionListener)} */
	protected IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction = ADuplicateKeyWithinTransactionListener.DEFAULT_DUPLICATE_KEY_LISTENER;

	/**
	 * Unlike the duplicate-key listener, which defaults to the null SILENT value, this one
	 * defaults to THROW, so removing a key that is not present raises UnknownKeyException unless
	 * another choice is made.
	 */
	protected IRemoveUnknownKeyListener removeUnknownKey = ARemoveUnknowKeyListener.DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER;

	/** see {@link #withProperty(String, String)} */
	protected Properties properties = new Properties();

	/** Set through {@link #wrapNumaBehavior(ICanBuild)} */
	protected INumaSelectorDescription numaNodeSelector = new NumaSelectorDescription(INumaSelectorDescription.NumaSelectorType.NoSpecification, null, null, null);

	/**
	 * Default to <code>false</code>
	 */
	protected boolean compressIndexes = false;

	/** Constructor */
	public StoreDescriptionBuilder() {
		// Insertion order matters: getLastAddedField returns the last key of this map, and build
		// emits the fields in this order.
		this.fields = new LinkedHashMap<>();
		// May hold the same name more than once, because asKeyField and withKeyFields only append.
		this.keyFields = new LinkedList<>();
		// Holds both single-field optimizations from indexed/dictionarized and multi-field indexes
		// from withIndexOn, in call order.
		this.optimizations = new LinkedList<>();
	}

	/**
	 * The name is also used in the errors raised by failOnOverride and withStorage, so setting it
	 * first gives those messages a real store name.
	 */
	@Override
	public INamed withStoreName(final String storeName) {
		this.storeName = storeName;
		return wrapInNamed();
	}

	/**
	 * First stage: it can only add fields, and each add moves the chain to the unkeyed taggable
	 * stage, where key choices become available.
	 */
	protected INamed wrapInNamed() {
		return new INamed() {

			@Override
			public IUnkeyedTaggable withField(String fieldName) {
				// The one-argument form uses DEFAULT_FIELD_TYPE, so the field is typed "string".
				StoreDescriptionBuilder.this.withField(fieldName, DEFAULT_FIELD_TYPE);
				return wrapInUnkeyedTaggable();
			}

			@Override
			public IUnkeyedTaggable withField(String fieldName, String type) {
				StoreDescriptionBuilder.this.withField(fieldName, type);
				return wrapInUnkeyedTaggable();
			}

			@Override
			public IUnkeyedTaggable withField(String fieldName, Class<?> contentClass) {
				StoreDescriptionBuilder.this.withField(fieldName, contentClass);
				return wrapInUnkeyedTaggable();
			}

			@Override
			public IUnkeyedTaggable withField(String fieldName, String type, Object defaultValue) {
				StoreDescriptionBuilder.this.withField(fieldName, type, defaultValue);
				return wrapInUnkeyedTaggable();
			}

			@Override
			public IUnkeyedTaggable withNullableField(String fieldName, String type) {
				StoreDescriptionBuilder.this.withNullableField(fieldName, type);
				return wrapInUnkeyedTaggable();
			}

			@Override
			public IUnkeyedVectorField withVectorField(String fieldName, String vectorComponentType) {
				// The vector stage gets a fresh unkeyed taggable stage as its continuation, so the
				// chain returns there when the vector settings end.
				return wrapInVectorField(wrapInUnkeyedTaggable(), fieldName, vectorComponentType);
			}

		};
	}

	/** @return a dedicated object which is able to cope with {@link IVectorField} inside */
	protected IUnkeyedVectorField wrapInVectorField(final IUnkeyedTaggable canAdd, final String fieldName, final String vectorComponentType) {
		// The description is stored right away, so getLastAddedField finds it and a clashing name
		// fails at once through failOnOverride.
		final VectorFieldDescription vectorDesc = new VectorFieldDescription(fieldName, vectorComponentType);
		withField(vectorDesc);
		return new UnkeyedFieldToVector(canAdd, vectorDesc);
	}

	/** @return a dedicated object which is able to cope with {@link IVectorField} inside */
	protected IKeyedVectorField wrapInVectorField(final IKeyedTaggable canAdd, final String fieldName, final String vectorComponentType) {
		// Same as the unkeyed overload, but the continuation is a keyed stage, so the chain keeps
		// its build options after the vector settings.
		final VectorFieldDescription vectorDesc = new VectorFieldDescription(fieldName, vectorComponentType);
		withField(vectorDesc);
		return new KeyedTaggableFieldToVector(canAdd, vectorDesc);
	}

	/** Supports {@link IKeyedUntaggable} */
	protected class KeyedTaggableFieldToVector extends CanAddFieldToVector<IKeyedTaggable, KeyedTaggableFieldToVector> implements IKeyedVectorField {

		/**
		 * Constructor
		 *
		 * @param canAdd
		 * @param vectorDesc
		 */
		public KeyedTaggableFieldToVector(final IKeyedTaggable canAdd, final VectorFieldDescription vectorDesc) {
			// The chain continues on canAdd, the keyed stage that created this object.
			super(canAdd, vectorDesc);
		}

		@Override
		public ICanBuild withPartitioning(final String partitioning) {
			// Each forwarding method calls endVector before delegating. This attaches the
			// allocation settings while the vector field is still the last added field, before the
			// next call can add a field or finish the build.
			endVector();
			return canAdd.withPartitioning(partitioning);
		}

		@Override
		public IStoreDescription build() {
			endVector();
			// Without endVector here, the built description would carry the vector field without
			// its VectorsAllocationSettings.
			return canAdd.build();
		}

		@Override
		public ICanBuild withIndexOn(final String... fieldsNames) {
			endVector();
			return canAdd.withIndexOn(fieldsNames);
		}

		@Override
		public ICanBuild withStorage(final IStoreDescription.StorageType st) {
			endVector();
			return canAdd.withStorage(st);
		}

		@Override
		public ICanBuild updateOnlyIfDifferent() {
			endVector();
			return canAdd.updateOnlyIfDifferent();
		}

		@Override
		public ICanBuild withChunkSize(final int chunkSize) {
			endVector();
			return canAdd.withChunkSize(chunkSize);
		}

		@Override
		public IOnDuplicateKeyWithinTransaction onDuplicateKeyWithinTransaction() {
			endVector();
			return canAdd.onDuplicateKeyWithinTransaction();
		}

		@Override
		public ICanBuild withProperty(final String key, final String value) {
			endVector();
			return canAdd.withProperty(key, value);
		}
		
		@Override
		public ICanBuild withProperties(final Properties properties) {
			endVector();
			return canAdd.withProperties(properties);
		}
		
		@Override
		public IKeyed asKeyField() {
			endVector();
			// asKeyField then marks the vector field as a key, because endVector replaces that
			// entry in place and it stays the last field.
			return canAdd.asKeyField();
		}

		@Override
		public IKeyedUntaggable dictionarized() {
			endVector();
			return canAdd.dictionarized();
		}

		@Override
		public IKeyedUntaggable indexed() {
			endVector();
			return canAdd.indexed();
		}

		@Override
		public IOnRemoveUnknownKey onRemovingUnknownKey() {
			endVector();
			return canAdd.onRemovingUnknownKey();
		}

		@Override
		public INumaBehavior withNumaNodeSelector() {
			endVector();
			return canAdd.withNumaNodeSelector();
		}

		@Override
		public IKeyedVectorField withVectorField(final String fieldName, final String type) {
			endVector();
			// Passing canAdd, which is typed IKeyedTaggable, selects the keyed overload of
			// wrapInVectorField, so the next vector stage also returns to the keyed stage.
			return wrapInVectorField(canAdd, fieldName, type);
		}

		@Override
		public ICanBuild withPartitioning(final String onField, final IntIntFunction partitioningFunction) {
			endVector();
			return canAdd.withPartitioning(onField, partitioningFunction);
		}

		@Override
		public ICanBuild withValuePartitioning(final String onField) {
			endVector();
			return canAdd.withValuePartitioning(onField);
		}

		@Override
		public ICanBuild withModuloPartitioning(final String onField, final int modulo) {
			endVector();
			return canAdd.withModuloPartitioning(onField, modulo);
		}

		@Override
		public ICanBuild compressIndexes() {
			endVector();
			return canAdd.compressIndexes();
		}

	}

	/** Supports {@link IUnkeyedUntaggable} */
	protected class UnkeyedFieldToVector extends CanAddFieldToVector<IUnkeyedTaggable, UnkeyedFieldToVector> implements IUnkeyedVectorField {

		/**
		 * Constructor
		 *
		 * @param canAdd
		 * @param vectorDesc
		 */
		public UnkeyedFieldToVector(final IUnkeyedTaggable canAdd, final VectorFieldDescription vectorDesc) {
			// The chain continues on canAdd, the unkeyed stage, which has no build method, so a
			// key decision is still needed.
			super(canAdd, vectorDesc);
		}

		@Override
		public IKeyed asKeyField() {
			// Settles the vector field's allocation settings, then marks that same field as a key
			// through the unkeyed stage.
			endVector();
			return canAdd.asKeyField();
		}

		@Override
		public IStaticKeyFields withKeyFields(final String... keyFields) {
			endVector();
			// Settles the vector settings before the chain moves to the static key stage, where no
			// further field can be added.
			return canAdd.withKeyFields(keyFields);
		}

		@Override
		public IStaticKeyFields withoutKey() {
			endVector();
			return canAdd.withoutKey();
		}

		@Override
		public IUnkeyedUntaggable dictionarized() {
			endVector();
			return canAdd.dictionarized();
		}

		@Override
		public IUnkeyedUntaggable indexed() {
			endVector();
			return canAdd.indexed();
		}

		@Override
		public IUnkeyedVectorField withVectorField(final String fieldName, final String type) {
			endVector();
			// Passing canAdd selects the unkeyed overload of wrapInVectorField.
			return wrapInVectorField(canAdd, fieldName, type);
		}

	}

	/**
	 * Default implementation of {@link IVectorField}
	 *
	 */
	protected abstract class CanAddFieldToVector<R extends ICanAddField<R>, This extends IVectorField<R>> implements IVectorField<R> {

		/**
		 * The same object that withField placed in the fields map, so the setters below change the
		 * stored field until endVector replaces that entry.
		 */
		final VectorFieldDescription vectorDesc;
		/**
		 * The stage the chain returns to once a non-vector call is made.
		 */
		final R canAdd;

		/**
		 * Constructor
		 *
		 * @param canAdd
		 * @param vectorDesc
		 */
		public CanAddFieldToVector(final R canAdd, final VectorFieldDescription vectorDesc) {
			super();
			this.vectorDesc = vectorDesc;
			this.canAdd = canAdd;
		}

		@Override
		public R withField(final String fieldName) {
			// endVector must run before the next field is added. It targets getLastAddedField, so
			// running it afterwards would attach the settings to the new field instead.
			endVector();
			return canAdd.withField(fieldName);
		}

		@Override
		public R withField(final String fieldName, final String type) {
			endVector();
			return canAdd.withField(fieldName, type);
		}

		@Override
		public R withField(final String fieldName, final Class<?> contentClass) {
			endVector();
			return canAdd.withField(fieldName, contentClass);
		}

		@Override
		public R withField(final String fieldName, final String type, final Object defaultValue) {
			endVector();
			return canAdd.withField(fieldName, type, defaultValue);
		}

		@Override
		public R withNullableField(final String fieldName, final String type) {
			endVector();
			return canAdd.withNullableField(fieldName, type);
		}

		@Override
		public This withVectorBlockSize(final int blockSize) {
			// Each setter only mutates vectorDesc and returns this stage, so these calls can
			// repeat in any order until another call ends the vector.
			this.vectorDesc.setVectorBlockSize(blockSize);
			return returnThis();
		}

		@Override
		public This swap() {
			this.vectorDesc.setSwapped(true);
			return returnThis();
		}

		@Override
		public This ofSize(final int size) {
			this.vectorDesc.setSize(size);
			return returnThis();
		}

		@Override
		public This withDelimiter(final String delimiter) {
			this.vectorDesc.setParsingSeparator(delimiter);
			return returnThis();
		}

		@Override
		public This swap(final String directoryPath) {
			this.vectorDesc.setSwappingDirectory(directoryPath);
			// Records the directory first, then delegates to swap() to set the swapped flag.
			return swap();
		}

		@Override
		public This swap(final String directoryPath, final boolean clearFolder) {
			// When clearFolder is true, the directory is emptied right away during configuration,
			// before the store description is built.
			if (clearFolder) {
				QfsFiles.cleanDirectory(directoryPath);
			}
			return swap(directoryPath);
		}

		@Override
		public This withDefaultValue(final Object defaultValue) {
			this.vectorDesc.setDefaultValue(defaultValue);
			return returnThis();
		}

		/** should be called by all {@link ICanAddField} methods */
		protected void endVector() {
			// Rebuilds the last field's entry as a FieldDescription. It copies the name, data
			// type, nullability, default and content class of the stored description and adds
			// VectorsAllocationSettings made from the swapping directory, block size and component
			// type. Repeated calls replace the entry again.
			StoreDescriptionBuilder.this.withAllocationSettings(new VectorsAllocationSettings(this.vectorDesc.getSwappingDirectory(), this.vectorDesc.getVectorBlockSize(),
					this.vectorDesc.getComponentType()));
		}

		/** @return <code>this</code> */
		@SuppressWarnings("unchecked")
		protected This returnThis() {
			// Subclasses bind This to their own class, so the cast matches the object at run time.
			return (This) this;
		}

	}

	/**
	 * Stage after at least one field: no build yet. withKeyFields or withoutKey lead to the static
	 * key stage, and asKeyField leads to the keyed stage. The one-argument withField returns a new
	 * wrapper and the others return this; the wrapper holds no state of its own, so both continue
	 * the same way.
	 */
	protected IUnkeyedTaggable wrapInUnkeyedTaggable() {
		return new IUnkeyedTaggable() {

			@Override
			public IUnkeyedTaggable withField(final String fieldName) {
				StoreDescriptionBuilder.this.withField(fieldName, DEFAULT_FIELD_TYPE);
				return wrapInUnkeyedTaggable();
			}

			@Override
			public IStaticKeyFields withoutKey() {
				// The empty varargs array adds no key field but still moves the chain to the
				// static key stage.
				return this.withKeyFields();
			}

			@Override
			public IStaticKeyFields withKeyFields(final String... keyFields) {
				StoreDescriptionBuilder.this.withKeyFields(keyFields);
				return wrapInStaticKeyFields();
			}

			@Override
			public IKeyed asKeyField() {
				// Marks the most recently added field as a key, then switches to the keyed stage,
				// which allows more fields as well as build options.
				StoreDescriptionBuilder.this.asKeyField();
				return wrapInKeyedTaggable();
			}

			@Override
			public IUnkeyedUntaggable indexed() {
				// Adds an INDEX optimization for the last added field and stays in this stage.
				StoreDescriptionBuilder.this.indexed();
				return this;
			}

			@Override
			public IUnkeyedUntaggable dictionarized() {
				// Adds a DICTIONARY optimization for the last added field and stays in this stage.
				StoreDescriptionBuilder.this.dictionarized();
				return this;
			}

			@Override
			public IUnkeyedTaggable withNullableField(final String fieldName, final String type) {
				StoreDescriptionBuilder.this.withNullableField(fieldName, type);
				return this;
			}

			@Override
			public IUnkeyedTaggable withField(final String fieldName, final String type, final Object defaultValue) {
				StoreDescriptionBuilder.this.withField(fieldName, type, defaultValue);
				return this;
			}

			@Override
			public IUnkeyedTaggable withField(final String fieldName, final Class<?> contentClass) {
				StoreDescriptionBuilder.this.withField(fieldName, contentClass);
				return this;
			}

			@Override
			public IUnkeyedTaggable withField(final String fieldName, final String type) {
				StoreDescriptionBuilder.this.withField(fieldName, type);
				return this;
			}

			@Override
			public IUnkeyedVectorField withVectorField(final String fieldName, final String type) {
				// Passing this makes the vector stage return to this unkeyed stage.
				return wrapInVectorField(this, fieldName, type);
			}

		};
	}

	/**
	 * Keyed stage: fields and keys can still be added, and all build options are available.
	 * Options that take a sub-choice pass this stage as the continuation.
	 */
	protected IKeyedTaggable wrapInKeyedTaggable() {
		return new IKeyedTaggable() {

			@Override
			public IKeyedTaggable withField(String fieldName) {
				StoreDescriptionBuilder.this.withField(fieldName, DEFAULT_FIELD_TYPE);
				return this;
			}

			@Override
			public IKeyed asKeyField() {
				StoreDescriptionBuilder.this.asKeyField();
				// Acts on whichever field is last. Calling it twice without adding a field appends
				// that name to the key list twice.
				return this;
			}

			@Override
			public IKeyedUntaggable indexed() {
				StoreDescriptionBuilder.this.indexed();
				return this;
			}

			@Override
			public IKeyedUntaggable dictionarized() {
				StoreDescriptionBuilder.this.dictionarized();
				return this;
			}

			@Override
			public ICanBuild withStorage(IStoreDescription.StorageType st) {
				StoreDescriptionBuilder.this.withStorage(st);
				return this;
			}

			@Override
			public ICanBuild withIndexOn(String... fieldsNames) {
				StoreDescriptionBuilder.this.withIndexOn(fieldsNames);
				return this;
			}

			@Override
			public IStoreDescription build() {
				return StoreDescriptionBuilder.this.build();
			}

			@Override
			public IKeyedTaggable withNullableField(String fieldName, String type) {
				StoreDescriptionBuilder.this.withNullableField(fieldName, type);
				return this;
			}

			@Override
			public IKeyedTaggable withField(String fieldName, String type, Object defaultValue) {
				StoreDescriptionBuilder.this.withField(fieldName, type, defaultValue);
				return this;
			}

			@Override
			public IKeyedTaggable withField(String fieldName, Class<?> contentClass) {
				StoreDescriptionBuilder.this.withField(fieldName, contentClass);
				return this;
			}

			@Override
			public IKeyedTaggable withField(String fieldName, String type) {
				StoreDescriptionBuilder.this.withField(fieldName, type);
				return this;
			}

			@Override
			public IKeyedVectorField withVectorField(String fieldName, String type) {
				return wrapInVectorField(this, fieldName, type);
			}

			@Override
			public ICanBuild updateOnlyIfDifferent() {
				StoreDescriptionBuilder.this.updateOnlyIfDifferent();
				return this;
			}

			@Override
			public ICanBuild withChunkSize(int chunkSize) {
				StoreDescriptionBuilder.this.withChunkSize(chunkSize);
				return this;
			}

			@Override
			public IOnDuplicateKeyWithinTransaction onDuplicateKeyWithinTransaction() {
				// The listener stage sets the shared listener field and then returns this same
				// keyed stage.
				return wrapDuplicateKeyWithinTransaction(this);
			}

			@Override
			public IOnRemoveUnknownKey onRemovingUnknownKey() {
				return wrapRemoveUnknownKey(this);
			}

			@Override
			public INumaBehavior withNumaNodeSelector() {
				// The NUMA stage replaces the builder's single selector, so the last choice made
				// wins.
				return wrapNumaBehavior(this);
			}

			@Override
			public ICanBuild withPartitioning(String partitioning) {
				// The string is parsed and its field/function pairs are appended to any
				// partitioning already defined.
				StoreDescriptionBuilder.this.withPartitioning(partitioning);
				return this;
			}

			@Override
			public ICanBuild withProperties(final Properties properties) {
				StoreDescriptionBuilder.this.withProperties(properties);
				return this;
			}

			@Override
			public ICanBuild withProperty(final String key, final String value) {
				StoreDescriptionBuilder.this.withProperty(key, value);
				return this;
			}

			@Override
			public ICanBuild withPartitioning(String onField, IntIntFunction partitioningFunction) {
				StoreDescriptionBuilder.this.withPartitioning(onField, partitioningFunction);
				return this;
			}

			@Override
			public ICanBuild withValuePartitioning(String onField) {
				StoreDescriptionBuilder.this.withValuePartitioning(onField);
				return this;
			}

			@Override
			public ICanBuild withModuloPartitioning(String onField, int modulo) {
				StoreDescriptionBuilder.this.withModuloPartitioning(onField, modulo);
				return this;
			}

			@Override
			public ICanBuild compressIndexes() {
				StoreDescriptionBuilder.this.compressIndexes();
				return this;
			}
		};
	}

	/**
	 * Stage after an explicit key list or withoutKey: no field-adding methods remain, only options
	 * and build.
	 */
	protected IStaticKeyFields wrapInStaticKeyFields() {
		return new IStaticKeyFields() {

			@Override
			public IStaticKeyFields withIndexOn(String... fieldsNames) {
				StoreDescriptionBuilder.this.withIndexOn(fieldsNames);
				return this;
			}

			@Override
			public IStaticKeyFields withStorage(IStoreDescription.StorageType st) {
				StoreDescriptionBuilder.this.withStorage(st);
				return this;
			}

			@Override
			public IStoreDescription build() {
				return StoreDescriptionBuilder.this.build();
			}

			@Override
			public ICanBuild updateOnlyIfDifferent() {
				StoreDescriptionBuilder.this.updateOnlyIfDifferent();
				return this;
			}

			@Override
			public ICanBuild withChunkSize(int chunkSize) {
				StoreDescriptionBuilder.this.withChunkSize(chunkSize);
				return this;
			}

			@Override
			public IOnDuplicateKeyWithinTransaction onDuplicateKeyWithinTransaction() {
				// The listener stage returns this static key stage once a choice is made.
				return wrapDuplicateKeyWithinTransaction(this);
			}

			@Override
			public IOnRemoveUnknownKey onRemovingUnknownKey() {
				return wrapRemoveUnknownKey(this);
			}

			@Override
			public INumaBehavior withNumaNodeSelector() {
				return wrapNumaBehavior(this);
			}

			@Override
			public ICanBuild withPartitioning(String partitioning) {
				StoreDescriptionBuilder.this.withPartitioning(partitioning);
				return this;
			}

			@Override
			public ICanBuild withProperties(final Properties properties) {
				StoreDescriptionBuilder.this.withProperties(properties);
				return this;
			}

			@Override
			public ICanBuild withProperty(final String key, final String value) {
				StoreDescriptionBuilder.this.withProperty(key, value);
				return this;
			}

			@Override
			public ICanBuild withPartitioning(String onField, IntIntFunction partitioningFunction) {
				StoreDescriptionBuilder.this.withPartitioning(onField, partitioningFunction);
				return this;
			}

			@Override
			public ICanBuild withValuePartitioning(String onField) {
				StoreDescriptionBuilder.this.withValuePartitioning(onField);
				return this;
			}

			@Override
			public ICanBuild withModuloPartitioning(String onField, int modulo) {
				StoreDescriptionBuilder.this.withModuloPartitioning(onField, modulo);
				return this;
			}

			@Override
			public ICanBuild compressIndexes() {
				StoreDescriptionBuilder.this.compressIndexes();
				return this;
			}
		};
	}

	/**
	 * Each choice overwrites the builder's duplicate-key listener and returns canBuild, so the
	 * chain resumes on the stage that opened this one. keepSilent stores SILENT, which is null.
	 */
	protected IOnDuplicateKeyWithinTransaction wrapDuplicateKeyWithinTransaction(final ICanBuild canBuild) {
		return new IOnDuplicateKeyWithinTransaction() {

			@Override
			public ICanBuild logException() {
				StoreDescriptionBuilder.this.duplicateKeyWithinTransaction = ADuplicateKeyWithinTransactionListener.LOG;
				return canBuild;
			}

			@Override
			public ICanBuild throwException() {
				StoreDescriptionBuilder.this.duplicateKeyWithinTransaction = ADuplicateKeyWithinTransactionListener.THROW;
				return canBuild;
			}

			@Override
			public ICanBuild keepSilent() {
				StoreDescriptionBuilder.this.duplicateKeyWithinTransaction = ADuplicateKeyWithinTransactionListener.SILENT;
				return canBuild;
			}

			@Override
			public ICanBuild callCustomListener(final IDuplicateKeyWithinTransactionListener listener) {
				StoreDescriptionBuilder.this.duplicateKeyWithinTransaction = listener;
				return canBuild;
			}
		};
	}

	/**
	 * If no field has been added, currentField is null, the lookup finds nothing and
	 * prevFd.getName() throws NullPointerException. Otherwise the entry for the last field is
	 * replaced under the same key, so the map keeps its original order.
	 */
	protected void withAllocationSettings(final IAllocationSettings settings) {
		final String currentField = getLastAddedField();
		final IFieldDescription prevFd = this.fields.get(currentField);
		this.fields.put(currentField, new FieldDescription(prevFd.getName(), prevFd.getDataType(), prevFd.isNullable(), prevFd.getDefault(), prevFd.getContentClass(), settings));
	}

	protected void withField(final IFieldDescription desc) {
		// put has already replaced the earlier entry when failOnOverride throws, so after a
		// duplicate name the map holds the new description.
		final IFieldDescription old = this.fields.put(desc.getName(), desc);
		failOnOverride(old);
	}

	public static abstract class ADuplicateKeyWithinTransactionListener implements IDuplicateKeyWithinTransactionListener {

		/**
		 * Selecting this value stores null as the listener, both in the builder and in the built
		 * description.
		 */
		public static final IDuplicateKeyWithinTransactionListener SILENT = null;

		protected static final Logger LOGGER = MessagesDatastore.getLogger(ADuplicateKeyWithinTransactionListener.class);

		/**
		 * Message template passed to DuplicateKeyWithinTransactionException.toHuman: it puts the
		 * raw and dictionarized forms of both records, the partition, the store, and the key
		 * fields and values into one sentence.
		 */
		protected final static DuplicateKeyWithinTransactionException.IDuplicateKeyHumanMessageBuilder LOG_MESSAGE_BUILDER = new DuplicateKeyWithinTransactionException.IDuplicateKeyHumanMessageBuilder() {

			@Override
			public String build(String violatingRecord, String dictionarizedViolatingRecord, String previousRecord, String dictionarizedPreviousRecord, String storeName, int partitionId,
					String keyFields, String keyValues) {
				return "Record " + violatingRecord + "(" + dictionarizedViolatingRecord + ") could not be inserted into partition " + partitionId + " of store " + storeName
						+ ", it has the same key as " + previousRecord + "(" + dictionarizedPreviousRecord + ") Key is (fields: " + keyFields + ", values: " + keyValues + ").";
			}
		};

		public static final IDuplicateKeyWithinTransactionListener LOG = new IDuplicateKeyWithinTransactionListener() {

			@Override
			public boolean onDuplicateKeyWithinTransaction(IRecordReader violatingRecord, IRecordReader previousRecord, IStoreMetadata store, Records.IDictionaryProvider dicProvider,
					int[] primaryIndexFields, int partitionId) {
				// Logs the readable form of the clash at WARNING level and does not throw.
				LOGGER.log(Level.WARNING,
						"DuplicateKeyWithinTransaction: "
								+ DuplicateKeyWithinTransactionException.toHuman(LOG_MESSAGE_BUILDER, violatingRecord, previousRecord, primaryIndexFields, partitionId, store.getStoreFormat(), dicProvider));

				return false;
			}

		};

		public static final IDuplicateKeyWithinTransactionListener THROW = new IDuplicateKeyWithinTransactionListener() {

			@Override
			public boolean onDuplicateKeyWithinTransaction(IRecordReader violatingRecord, IRecordReader previousRecord, IStoreMetadata store, Records.IDictionaryProvider dicProvider,
					int[] primaryIndexFields, int partitionId) {
				// Raises the clash as an exception with the same context that LOG formats.
				throw new DuplicateKeyWithinTransactionException(violatingRecord, previousRecord, store, dicProvider, primaryIndexFields, partitionId);
			}

		};

		/**
		 * The default is SILENT, so a builder that never chooses a policy passes a null
		 * duplicate-key listener to the description.
		 */
		public static final IDuplicateKeyWithinTransactionListener DEFAULT_DUPLICATE_KEY_LISTENER = SILENT;

	}

	public static abstract class ARemoveUnknowKeyListener implements IRemoveUnknownKeyListener {

		protected final static Logger LOGGER = MessagesDatastore.getLogger(ARemoveUnknowKeyListener.class);
		/**
		 * As with the duplicate-key listener, keepSilent stores this null value.
		 */
		public final static IRemoveUnknownKeyListener SILENT = null;
		public final static IRemoveUnknownKeyListener LOG = new IRemoveUnknownKeyListener() {
			@Override
			public void onRemoveUnknownKey(int[] dictionarizedIndexValue, IStoreMetadata store, Records.IDictionaryProvider dicProvider, int[] primaryIndexFields, int partitionId) {
				// Logs the unknown key in readable form at WARNING level and returns normally.
				LOGGER.log(Level.WARNING,
						"Removing unknown key: " + UnknownKeyException.toHuman(dictionarizedIndexValue, store.getStoreFormat(), dicProvider, primaryIndexFields, partitionId));
			}
		};
		public final static IRemoveUnknownKeyListener THROW = new IRemoveUnknownKeyListener() {
			@Override
			public void onRemoveUnknownKey(int[] dictionarizedIndexValue, IStoreMetadata store, Records.IDictionaryProvider dicProvider, int[] primaryIndexFields, int partitionId) {
				throw new UnknownKeyException(dictionarizedIndexValue, store, dicProvider, primaryIndexFields, partitionId);
			}
		};

		/**
		 * The default throws, which differs from the duplicate-key default of SILENT.
		 */
		public final static IRemoveUnknownKeyListener DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER = THROW;
	}

	/**
	 * The message contains storeName, which is null if withStoreName was never called.
	 */
	protected void failOnOverride(final IFieldDescription overriden) {
		if (overriden != null) {
			throw new IllegalArgumentException("You defined two fields named " + overriden.getName() + " in store " + this.storeName + ", this is forbidden.");
		}
	}

	/**
	 * Like wrapDuplicateKeyWithinTransaction: each choice sets the builder's remove-unknown-key
	 * listener and returns the calling stage.
	 */
	protected IOnRemoveUnknownKey wrapRemoveUnknownKey(final ICanBuild canBuild) {
		return new IOnRemoveUnknownKey() {

			@Override
			public ICanBuild logException() {
				StoreDescriptionBuilder.this.removeUnknownKey = ARemoveUnknowKeyListener.LOG;
				return canBuild;
			}

			@Override
			public ICanBuild throwException() {
				StoreDescriptionBuilder.this.removeUnknownKey = ARemoveUnknowKeyListener.THROW;
				return canBuild;
			}

			@Override
			public ICanBuild keepSilent() {
				StoreDescriptionBuilder.this.removeUnknownKey = ARemoveUnknowKeyListener.SILENT;
				return canBuild;
			}

			@Override
			public ICanBuild callCustomListener(IRemoveUnknownKeyListener listener) {
				StoreDescriptionBuilder.this.removeUnknownKey = listener;
				return canBuild;
			}

		};
	}

	/**
	 * Each choice builds a new NumaSelectorDescription and fills only the constructor slots that
	 * match its type; the others stay null.
	 */
	protected INumaBehavior wrapNumaBehavior(final ICanBuild canBuild) {
		return new INumaBehavior() {

			@Override
			public ICanBuild induceFromReference(final String reference) {
				// The reference is passed in the description slot, which getDescription returns.
				StoreDescriptionBuilder.this.numaNodeSelector = new NumaSelectorDescription(INumaSelectorDescription.NumaSelectorType.FromReference, reference, null, null);
				return canBuild;
			}

			@Override
			public ICanBuild useStorePartitioning() {
				// FromPartition with no fields array; withFieldPartitioning uses the same type but
				// passes fields.
				StoreDescriptionBuilder.this.numaNodeSelector = new NumaSelectorDescription(INumaSelectorDescription.NumaSelectorType.FromPartition, null, null, null);
				return canBuild;
			}

			@Override
			public ICanBuild withSelector(String description) {
				// The description string is parsed with the same parser used for store
				// partitioning.
				StoreDescriptionBuilder.this.numaNodeSelector = new NumaSelectorDescription(INumaSelectorDescription.NumaSelectorType.Custom, null,
						PartitioningParser.parsePartitioning(description), null);
				return canBuild;
			}

			@Override
			public ICanBuild withSelector(String[] onFields, IntIntFunction[] withFunctions) {
				final PartitioningDescription partitioning = new PartitioningDescription();
				// The loop runs over withFunctions.length. onFields must have at least that many
				// entries, and extra ones are ignored. For example, two fields and two functions
				// give a partitioning with two pairs in that order.
				for (int i = 0; i < withFunctions.length; i++) {
					partitioning.addPartitioning(onFields[i], withFunctions[i]);
				}
				StoreDescriptionBuilder.this.numaNodeSelector = new NumaSelectorDescription(INumaSelectorDescription.NumaSelectorType.Custom, null, partitioning, null);
				return canBuild;
			}

			@Override
			public ICanBuild withFieldPartitioning(String... fields) {
				// Same type as useStorePartitioning, told apart only by the non-null fields array.
				StoreDescriptionBuilder.this.numaNodeSelector = new NumaSelectorDescription(INumaSelectorDescription.NumaSelectorType.FromPartition, null, null, fields);
				return canBuild;
			}
		};
	}

	/**
	 * Immutable holder for a NUMA choice. The constructor takes (type, desc, partitioning,
	 * fields), and desc is kept as ownReference.
	 */
	public static class NumaSelectorDescription implements INumaSelectorDescription {

		protected final NumaSelectorType type;
		protected final String ownReference;
		protected final String[] fields;
		protected final IPartitioningDescription partitioning;

		public NumaSelectorDescription(final NumaSelectorType type, final String desc, final IPartitioningDescription partitioning, final String[] fields) {
			super();
			this.type = type;
			this.ownReference = desc;
			this.partitioning = partitioning;
			this.fields = fields;
		}

		@Override
		public String getDescription() {
			return this.ownReference;
		}

		@Override
		public IPartitioningDescription getPartitioning() {
			return this.partitioning;
		}

		@Override
		public NumaSelectorType getType() {
			return this.type;
		}

		@Override
		public String[] getFields() {
			// Returns the stored array itself.
			return this.fields;
		}

	}

	/**
	 * Object-typed field: not nullable, no default, the given content class and no allocation
	 * settings.
	 */
	protected void withField(final String fieldName, final Class<?> contentClass) {
		final IFieldDescription old = this.fields.put(fieldName,
				new FieldDescription(fieldName, Types.getTypeString(Types.TYPE_OBJECT), false, null, contentClass, null));
		failOnOverride(old);
	}

	protected void withField(final String fieldName, final String type) {
		// Uses the two-argument FieldDescription constructor, so nullability, default and settings
		// come from that class.
		final IFieldDescription old = this.fields.put(fieldName, new FieldDescription(fieldName, type));

		failOnOverride(old);
	}

	protected void withField(final String fieldName, final String type, final Object defaultValue) {
		// If we can we determine the field class
		ILiteralType literal = Registry.getPlugin(ILiteralType.class).valueOf(type);

		// When the registry knows no literal for this type name, a fallback LiteralType is built
		// and its content class is used instead.
		if (literal == null) {
			literal = new LiteralType(null, 128, false, null, false);
		}

		// The field is nullable exactly when defaultValue is null. For example, ("qty", "int", 0)
		// gives a non-nullable field with default 0, and ("qty", "int", null) gives a nullable
		// one.
		final IFieldDescription old = this.fields.put(fieldName,
				new FieldDescription(fieldName, type, defaultValue == null, defaultValue, literal.getContentClass()));

		failOnOverride(old);
	}

	protected void withNullableField(final String fieldName, final String type) {

		// Relies on the null default making the field nullable in withField(String, String,
		// Object).
		withField(fieldName, type, null);

	}

	/**
	 * Walks the whole insertion-ordered key set and keeps the last key, so the cost grows with the
	 * number of fields. With fields a, b, c it returns c, and with no fields it returns null.
	 */
	protected String getLastAddedField() {
		final Iterator<String> ki = this.fields.keySet().iterator();
		String lastField = null;
		while (ki.hasNext()) {
			lastField = ki.next();
		}
		return lastField;
	}

	protected void asKeyField() {
		// With no fields yet, the value appended is the null returned by getLastAddedField.
		this.keyFields.add(getLastAddedField());
	}

	protected void indexed() {
		// A single-field index on the current last field; compare withIndexOn, which indexes
		// several fields together.
		this.optimizations.add(new OptimizationDescription(getLastAddedField(), IOptimizationDescription.Optimization.INDEX));
	}

	protected void dictionarized() {
		this.optimizations.add(new OptimizationDescription(getLastAddedField(), IOptimizationDescription.Optimization.DICTIONARY));
	}

	protected void withKeyFields(final String... keyFields) {
		// A null array is ignored. withoutKey passes an empty array, which also adds nothing.
		if (keyFields != null) {
			this.keyFields.addAll(Arrays.asList(keyFields));
		}
	}

	protected void withStorage(final IStoreDescription.StorageType st) {
		// A null storage type is rejected right away, with the store name in the message, rather
		// than reaching build.
		if (st == null) {
			throw new NullPointerException("Null storage type defined for store " + this.storeName + ".");
		}
		this.st = st;
	}

	protected void withIndexOn(final String... fieldsNames) {
		// All given names go into one optimization entry, not one entry per field.
		this.optimizations.add(new OptimizationDescription(Arrays.asList(fieldsNames), IOptimizationDescription.Optimization.INDEX));
	}

	protected void updateOnlyIfDifferent() {
		// Only turns the flag on; no builder method turns it off.
		this.updateOnlyIfDifferent = true;
	}

	protected void withChunkSize(final int chunkSize) {
		this.chunkSize = chunkSize;
	}

	protected void withDuplicateKeyWithinTransaction(ADuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction) {
		this.duplicateKeyWithinTransaction = duplicateKeyWithinTransaction;
	}

	protected void withPartitioning(final String field, final IntIntFunction function) {
		// The partitioning is created on first use, so it stays null, and build passes null, if no
		// partitioning call is made.
		if (this.partitioning == null) {
			this.partitioning = new PartitioningDescription();
		}
		// Each call appends one field/function pair. Repeated calls add up rather than replace.
		this.partitioning.addPartitioning(field, function);
	}

	protected void withPartitioning(final String desc) {
		final IPartitioningDescription parsed = PartitioningParser.parsePartitioning(desc);

		// Appends the parsed pairs in their parsed order, adding them to any pairs already
		// defined.
		for (int i = 0; i < parsed.getPartitioningFields().size(); ++i) {
			withPartitioning(parsed.getPartitioningFields().get(i), parsed.getPartitioningFunctions().get(i));
		}
	}

	protected void withValuePartitioning(final String field) {
		// Partitions on the field's value through the identity function.
		this.withPartitioning(field, PartitioningUtil.IdentityFunction.INSTANCE);
	}

	protected void withModuloPartitioning(final String field, final int modulo) {
		// Picks the function by modulo: 8 is a power of two and gets PowerOfTwoModuloFunction,
		// while 10 is not and gets ModuloFunction.
		if (!UnsafeUtil.isPowerOfTwo(modulo)) {
			this.withPartitioning(field, new PartitioningUtil.ModuloFunction(modulo));
		} else {
			this.withPartitioning(field, new PartitioningUtil.PowerOfTwoModuloFunction(modulo));
		}
	}

	protected void withProperties(final Properties properties) {
		// Merges into the existing properties; for a key already present, the incoming value
		// replaces it.
		this.properties.putAll(properties);
	}

	protected void withProperty(final String key, final String value) {
		this.properties.setProperty(key, value);
	}
	
	protected void compressIndexes() {
		this.compressIndexes = true;
	}

	protected IStoreDescription build() {
		// Only the field list is copied into a fresh list, in insertion order. Key fields,
		// optimizations and properties are passed as the builder's own objects.
		final List<IFieldDescription> fieldsList = new ArrayList<>(this.fields.values());

		// The storage type is passed by its toString form; partitioning and the listeners may be
		// null as described above.
		return new StoreDescription(this.storeName, this.keyFields, fieldsList, this.st.toString(), this.partitioning, this.optimizations,
				this.updateOnlyIfDifferent, this.chunkSize, this.duplicateKeyWithinTransaction, this.removeUnknownKey, this.properties,
				this.numaNodeSelector, this.compressIndexes);
	}
}
