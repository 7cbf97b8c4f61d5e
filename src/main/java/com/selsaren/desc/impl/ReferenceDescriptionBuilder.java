/*
 * Builds ReferenceDescription objects fluently: one builder implements every step interface, so
 * each setter records its value and returns this, typed as the next allowed step. build hands the
 * collected stores, name, mapping list and index flag to the ReferenceDescription constructor.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IReferenceDescriptionBuilder;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * Class allowing to programmatically generate {@link ReferenceDescription} instances in a fluent way, using a kind of state automata.
 *
 */
public class ReferenceDescriptionBuilder implements IReferenceDescriptionBuilder, IReferenceDescriptionBuilder.IHasFromStore, IReferenceDescriptionBuilder.IHasStores, IReferenceDescriptionBuilder.IHasName, IReferenceDescriptionBuilder.IHasMapping {

	protected String fromStore;
	protected String toStore;
	protected String name;
	/**
	 * Pairs are appended in withMapping call order, and build passes this same list, not a copy,
	 * to each description.
	 */
	protected final List<IPair<String, String>> mapping;
	/**
	 * Starts as true, like the shorter ReferenceDescription constructor; only dontIndexOwner
	 * clears it.
	 */
	protected boolean isOwnerIndexed = true;

	protected ReferenceDescriptionBuilder() {
		this.mapping = new LinkedList<IPair<String, String>>();
	}

	@Override
	public IReferenceDescription build() {
		// A store or name never set stays null, which the constructor's assertions reject only
		// when assertions are enabled.
		return new ReferenceDescription(this.fromStore, this.toStore, this.name, this.mapping, this.isOwnerIndexed);
	}

	@Override
	public IReferenceDescriptionBuilder.IHasMapping withMapping(String fromField, String toField) {
		this.mapping.add(new Pair<String, String>(fromField, toField));
		return this;
	}

	@Override
	public IReferenceDescriptionBuilder.IHasName withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public IReferenceDescriptionBuilder.IHasStores toStore(String storeName) {
		this.toStore = storeName;
		return this;
	}

	@Override
	public IReferenceDescriptionBuilder.IHasFromStore fromStore(String storeName) {
		this.fromStore = storeName;
		return this;
	}

	@Override
	public IReferenceDescriptionBuilder.IHasMapping dontIndexOwner() {
		this.isOwnerIndexed = false;
		return this;
	}
}
