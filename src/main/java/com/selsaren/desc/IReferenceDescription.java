package com.selsaren.desc;

import com.syvirel.fwk.IPair;

import java.util.List;

/**
 * Description of a reference.
 * <p>
 * It relates two stores through a list of fields mapping.<br>
 * The {@link #getOwnerStore()} refers to {@link #getTargetStore()}.
 */
public interface IReferenceDescription {

	/**
	 * @return The name of the reference.
	 */
	String getName();

	/**
	 * @return The name of the store that maintains the reference.
	 */
	String getOwnerStore();

	/**
	 * @return The name of the store targeted by the reference.
	 */
	String getTargetStore();

	/**
	 * The fields mapping used to drive the reference.<br>
	 * Defines the field to use from {@link #getOwnerStore()} and {@link #getTargetStore()}, in that order.
	 * <p>
	 * The <i>mapping</i> defines the tuples (ownerField,targetReferenceField).
	 * For instance: <br>
	 * <code>getMapping() = [("ownerF1", "targetF1"), ("ownerF2","targetF2")]</code> <br>
	 * means that <code>ownerF1,ownerF2</code> are used to reference <code>targetF1,targetF2</code> respectively.
	 * 
	 * @return A list of (ownerField,targetReferenceField) tuples.
	 */
	List<? extends IPair<String, String>> getFieldsMapping();
	
	/**
	 * @return if indexes are enabled on the owner record field in the Store that maintains the reference
	 */
	boolean isIndexed();
}
