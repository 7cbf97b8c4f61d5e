package com.selsaren.store.selection.impl;

import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.selection.ISelectionField;

/**
 * Default implementation of {@link ISelectionField}: a field of a selection whose name is also
 * its expression, that is the path of the field from the base store.
 */
public class SelectionField implements ISelectionField {

	private static final long serialVersionUID = 1L;

	/** Name of the field in the selection */
	protected final String name;

	/** Expression (path from the base store) used to generate the field */
	protected final String expression;

	/**
	 * Creates a field named after its expression.
	 *
	 * @param name the name of the field, also used as its expression (e.g. "ref/field")
	 */
	public SelectionField(String name) {
		this.name = name;
		this.expression = name;
	}

	/**
	 * Splits the expression of the given field into the path of references followed by the field.
	 *
	 * @param field a selection field
	 * @return the path of the field, the field name last
	 */
	public static String[] extractPath(ISelectionField field) {
		// String.split reads the separator as a regular expression and drops trailing empty
		// strings; an expression without a separator yields a one-element array.
		return field.getExpression().split(IDatastoreSchema.PATH_SEPARATOR);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getExpression() {
		return this.expression;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal fields hash alike.
		return 31 * this.name.hashCode() + this.expression.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing classes rather than using instanceof keeps a subclass instance from ever
		// equaling a SelectionField, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final SelectionField other = (SelectionField) obj;
		return this.name.equals(other.name) && this.expression.equals(other.expression);
	}

	@Override
	public String toString() {
		// Shown as the bare name when it is also the expression, as every field built by this
		// class is.
		return this.name.equals(this.expression) ? this.name : this.name + "=" + this.expression;
	}

}
