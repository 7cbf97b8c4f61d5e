package com.selsaren.desc;

/**
 * DSL to create an {@link IReferenceDescription}.
 * <p>
 * See {@link #fromStore(String)} as the entry point of the DSL.
 * <p>
 * The builder is built to facilitate reading.
 */
public interface IReferenceDescriptionBuilder {

	/**
	 * Mandatory.
	 * <p>
	 * Specify the store that maintains the reference. The store named <i>ownerStore</i> declares a reference to the store
	 * {@link IReferenceDescription#getTargetStore()}.
	 */
	IHasFromStore fromStore(String ownerStore);

	/**
	 * Each step interface exposes only the next call, enforcing the order fromStore, toStore,
	 * withName, then withMapping.
	 */
	public interface IHasFromStore {

		/**
		 * Mandatory.
		 * <p>
		 * Specify the store targeted by the reference. The store named <i>targetStore</i> is declared as the target of the
		 * reference.
		 */
		IHasStores toStore(String targetStore);
		
	}


	public interface IHasStores {

		/**
		 * Specify the name of the reference.
		 */
		IHasName withName(String name);

	}

	public interface IHasName {

		/**
		 * Add a mapping between an owner store field and a target store reference field.
		 */
		IHasMapping withMapping(String ownerField, String targetField);
		
	}

	/**
	 * Extends IHasName so more mappings can be chained; dontIndexOwner and build are only
	 * reachable after the first mapping.
	 */
	public interface IHasMapping extends IHasName{
		
		/**
		 * Do not index the owner field.
		 */
		IHasMapping dontIndexOwner();
		
		/**
		 * Create an {@link IReferenceDescription} instance
		 */
		IReferenceDescription build();

	}


}
