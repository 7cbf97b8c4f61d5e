package com.selsaren.msg.impl;

import com.selsaren.msg.IColumnCalculator;
import com.syvirel.fwk.QuartetRuntimeException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Column calculator that reads, in a plain Java object, the property named as the column: through
 * its public getter ("getName" or "isName" for the column "name"), else through its field of that
 * name, in the class of the object or in one of its superclasses.
 */
public class POJOColumnCalculator implements IColumnCalculator<Object> {

	/** The name of the column, and of the property read */
	protected final String columnName;

	/** The getter or field read, by class of the objects */
	protected final Map<Class<?>, AccessibleObject> accessors = new ConcurrentHashMap<>();

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column, and of the property read
	 */
	public POJOColumnCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public Object compute(Object pojo) {
		// The accessor is looked up once per class and cached. A class with no such property
		// throws on every call, since computeIfAbsent stores nothing when the lookup throws.
		final AccessibleObject accessor = accessors.computeIfAbsent(pojo.getClass(), this::findAccessor);
		try {
			// InvocationTargetException is a ReflectiveOperationException, so a getter that throws
			// is wrapped too.
			return accessor instanceof Method ? ((Method) accessor).invoke(pojo) : ((Field) accessor).get(pojo);
		} catch (ReflectiveOperationException e) {
			throw new QuartetRuntimeException("Cannot read the property " + columnName + " of " + pojo, e);
		}
	}

	/**
	 * @param type the class of the objects
	 * @return the getter, else the field, of the property named as the column
	 * @throws QuartetRuntimeException if the class has neither
	 */
	protected AccessibleObject findAccessor(Class<?> type) {
		// Capitalises the first letter: "name" gives "getName" and "isName". An empty name gives
		// "get" and "is".
		final String suffix = columnName.isEmpty() ? columnName
				: Character.toUpperCase(columnName.charAt(0)) + columnName.substring(1);
		// getMethod sees only public methods, inherited ones included. "get" is tried before "is".
		for (String getter : new String[] { "get" + suffix, "is" + suffix }) {
			try {
				final Method method = type.getMethod(getter);
				// Void or static methods of that name do not count as getters.
				if (method.getReturnType() != void.class && !Modifier.isStatic(method.getModifiers())) {
					method.setAccessible(true);
					return method;
				}
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		// getDeclaredField looks in one class only, at any visibility, so the loop climbs the
		// superclasses. The nearest non-static field wins.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				final Field field = c.getDeclaredField(columnName);
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					return field;
				}
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new QuartetRuntimeException("The class " + type.getName() + " has no property " + columnName);
	}

}
