package com.syvirel.fwk.impl;

import com.syvirel.fwk.IProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Base of the {@link IProperty}s given by an expression on targets of one class; subclasses read
 * and write the values. Two properties are equal when they have the same class, name, expression
 * and target class.
 *
 * @param <T> the class of the targets
 */
public abstract class CompiledProperty<T> implements IProperty, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the property */
	protected final String name;

	/** The expression of the property */
	protected final String expression;

	/** The class of the targets */
	protected final Class<T> targetClass;

	/**
	 * Constructor
	 * @param name the name of the property
	 * @param expression the expression of the property
	 * @param targetClass the class of the targets
	 */
	public CompiledProperty(String name, String expression, Class<T> targetClass) {
		this.name = name;
		this.expression = expression;
		this.targetClass = targetClass;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// Hashes the fields that equals compares, so equal properties hash alike.
		return Objects.hash(name, expression, targetClass);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass, not instanceof, so properties of two subclasses are never equal, even with the
		// same name, expression and target class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final CompiledProperty<?> other = (CompiledProperty<?>) obj;
		return Objects.equals(name, other.name) && Objects.equals(expression, other.expression)
				&& Objects.equals(targetClass, other.targetClass);
	}

	@Override
	public String toString() {
		return name + " (" + expression + ")";
	}

}
