package com.syvirel.fwk;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.VariablePlugin;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

/**
 * Serves the plugins and the typed implementations that the classes of the product define.
 * <p>
 * When first used, it lists the classes of {@link #PACKAGES} on the class path, in directories
 * and jars, and registers:
 * <ul>
 * <li>each class annotated with {@link QuartetType}, as the implementation that
 * {@link #create(Class, Object...)} instantiates for its interface;</li>
 * <li>each public concrete {@link VariablePlugin} subclass with a public no-argument constructor,
 * as the plugin of the value type it names (e.g. a {@code VariablePlugin<ILiteralType>});</li>
 * <li>each public concrete {@link IPluginValue} class with a public no-argument constructor, as a
 * value of the plugin of every type it implements (e.g. an aggregation function under its key).</li>
 * </ul>
 * A plugin is built at its first request: an instance of its plugin class, or else an empty
 * {@link VariablePlugin}, to which an instance of each value class of its type is added, unless the
 * plugin already holds a value under the same key.
 */
public class Registry {

	/** The packages whose classes are registered */
	public static final String[] PACKAGES = { "com.syvirel", "com.selsaren" };

	/** The registry of the classes on the class path of the framework */
	protected static final Registry REGISTRY = new Registry(Registry.class.getClassLoader(), PACKAGES);

	/** Implementations annotated with {@link QuartetType}, by interface */
	protected final Map<Class<?>, List<Class<?>>> types = new HashMap<>();

	/** Plugin classes, by value type */
	protected final Map<Class<?>, Class<?>> pluginClasses = new HashMap<>();

	/** Plugin value classes */
	protected final List<Class<?>> valueClasses = new ArrayList<>();

	/** The plugins built so far, by value type */
	protected final Map<Class<?>, IPlugin<?>> plugins = new HashMap<>();

	/**
	 * Constructor: registers the classes of the given packages.
	 * @param loader the class loader that holds the classes
	 * @param packages the names of the packages, whose sub-packages are included
	 */
	public Registry(ClassLoader loader, String... packages) {
		// Packages are scanned in the given order and names are sorted within each, so
		// registration order, which settles conflicts in create and plugin, is stable.
		for (String pkg : packages) {
			for (String name : listClasses(loader, pkg)) {
				try {
					// Loading without initializing keeps the static initializers of scanned
					// classes from running during the scan.
					register(Class.forName(name, false, loader));
				} catch (ClassNotFoundException | LinkageError | TypeNotPresentException e) {
					// A class that cannot be loaded here registers nothing
				}
			}
		}
	}

	/**
	 * @return the registry of the classes on the class path of the framework
	 */
	public static Registry getRegistry() {
		return REGISTRY;
	}

	/**
	 * @param type the type of the values
	 * @return the plugin of the values of this type
	 */
	public static <T extends IPluginValue> IPlugin<T> getPlugin(Class<T> type) {
		return REGISTRY.plugin(type);
	}

	/**
	 * Creates an instance of the implementation registered for an interface, through its public
	 * constructor that takes the given arguments.
	 *
	 * @param type the interface
	 * @param args the arguments of the constructor
	 * @return the new instance
	 * @throws QuartetRuntimeException when no implementation or constructor fits
	 */
	public <T> T create(Class<T> type, Object... args) {
		final List<Class<?>> implementations = types.get(type);
		if (implementations == null) {
			throw new QuartetRuntimeException("No implementation of " + type.getName() + " is registered.");
		}
		// The first registered implementation wins when several name the same interface.
		final Class<?> implementation = implementations.get(0);
		// The first public constructor accepting the arguments is used; getConstructors has no set
		// order.
		for (Constructor<?> constructor : implementation.getConstructors()) {
			if (accepts(constructor.getParameterTypes(), args)) {
				return type.cast(instantiate(constructor, args));
			}
		}
		throw new QuartetRuntimeException("No constructor of " + implementation.getName() + " takes " + Arrays.toString(args));
	}

	/**
	 * @param type the type of the values
	 * @return the plugin of this type, built at the first call
	 */
	@SuppressWarnings("unchecked")
	protected synchronized <T extends IPluginValue> IPlugin<T> plugin(Class<T> type) {
		// Synchronized over plain HashMaps; each plugin is built once, under the lock.
		IPlugin<T> plugin = (IPlugin<T>) plugins.get(type);
		if (plugin == null) {
			final Class<?> pluginClass = pluginClasses.get(type);
			plugin = pluginClass == null ? new VariablePlugin<>() : (IPlugin<T>) instantiate(pluginClass);
			for (Class<?> valueClass : valueClasses) {
				// A value class joins the plugin of each type it implements.
				if (type.isAssignableFrom(valueClass)) {
					final T value = type.cast(instantiate(valueClass));
					// Values the plugin class already holds, and then earlier value classes, win a
					// duplicate key.
					if (!plugin.keys().contains(value.key())) {
						plugin.add(value);
					}
				}
			}
			// Cached only when complete, so a failed build is retried at the next call.
			plugins.put(type, plugin);
		}
		return plugin;
	}

	/**
	 * Registers a class as an implementation, a plugin or a plugin value, as it is.
	 * @param cls the class
	 */
	protected void register(Class<?> cls) {
		final QuartetType quartetType = cls.getAnnotation(QuartetType.class);
		if (quartetType != null) {
			types.computeIfAbsent(quartetType.intf(), k -> new ArrayList<>()).add(cls);
		}
		if (!isInstantiable(cls)) {
			return;
		}
		// A plugin class is never also taken as a value class.
		if (VariablePlugin.class.isAssignableFrom(cls)) {
			final Class<?> valueType = valueType(cls);
			if (valueType != null) {
				// A later plugin class for the same value type replaces an earlier one.
				pluginClasses.put(valueType, cls);
			}
		} else if (IPluginValue.class.isAssignableFrom(cls)) {
			valueClasses.add(cls);
		}
	}

	/**
	 * @param cls a class
	 * @return whether the class is public, concrete, not an inner class and has a public
	 *         no-argument constructor
	 */
	protected static boolean isInstantiable(Class<?> cls) {
		final int modifiers = cls.getModifiers();
		if (!Modifier.isPublic(modifiers) || Modifier.isAbstract(modifiers) || cls.isInterface()
				|| (cls.getEnclosingClass() != null && !Modifier.isStatic(modifiers))) {
			return false;
		}
		for (Constructor<?> constructor : cls.getConstructors()) {
			if (constructor.getParameterCount() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param pluginClass a subclass of {@link VariablePlugin}
	 * @return the value type that the class gives to {@link VariablePlugin}, or null
	 */
	protected static Class<?> valueType(Class<?> pluginClass) {
		// For B extends A extends VariablePlugin<ILiteralType>, B gives ILiteralType; a type
		// variable argument gives null.
		for (Class<?> cls = pluginClass; cls != null && cls != VariablePlugin.class; cls = cls.getSuperclass()) {
			final Type superclass = cls.getGenericSuperclass();
			if (superclass instanceof ParameterizedType && ((ParameterizedType) superclass).getRawType() == VariablePlugin.class) {
				Type argument = ((ParameterizedType) superclass).getActualTypeArguments()[0];
				if (argument instanceof ParameterizedType) {
					argument = ((ParameterizedType) argument).getRawType();
				}
				return argument instanceof Class ? (Class<?>) argument : null;
			}
		}
		return null;
	}

	/**
	 * @param parameters the parameter types of a constructor
	 * @param args arguments
	 * @return whether the constructor takes these arguments
	 */
	protected static boolean accepts(Class<?>[] parameters, Object[] args) {
		if (parameters.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			// Primitive parameters are boxed, int to Integer, so boxed arguments fit. There is no
			// widening, so an Integer does not fit a long.
			final Class<?> parameter = MethodType.methodType(parameters[i]).wrap().returnType();
			// null fits any reference parameter but no primitive one.
			if (args[i] == null ? parameters[i].isPrimitive() : !parameter.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param cls a class with a public no-argument constructor
	 * @return a new instance of the class
	 */
	protected static Object instantiate(Class<?> cls) {
		try {
			return instantiate(cls.getConstructor(), new Object[0]);
		} catch (NoSuchMethodException e) {
			throw new QuartetRuntimeException("Cannot create " + cls.getName(), e);
		}
	}

	/**
	 * @param constructor a constructor
	 * @param args its arguments
	 * @return the new instance
	 */
	protected static Object instantiate(Constructor<?> constructor, Object[] args) {
		try {
			return constructor.newInstance(args);
		} catch (ReflectiveOperationException e) {
			throw new QuartetRuntimeException("Cannot create " + constructor.getDeclaringClass().getName(), e);
		}
	}

	/**
	 * Lists the classes of a package and its sub-packages, in the directories and jars of the
	 * class path.
	 *
	 * @param loader the class loader
	 * @param pkg the name of the package
	 * @return the names of the classes, sorted
	 */
	protected static Set<String> listClasses(ClassLoader loader, String pkg) {
		final String root = pkg.replace('.', '/');
		final Set<String> names = new TreeSet<>();
		try {
			// Every class path entry holding the package is listed; protocols other than file and
			// jar are skipped.
			for (URL url : Collections.list(loader.getResources(root))) {
				if ("file".equals(url.getProtocol())) {
					// toURI decodes escaped characters, such as spaces, that a raw URL path would
					// keep.
					final Path dir = Paths.get(url.toURI());
					try (Stream<Path> files = Files.walk(dir)) {
						// For impl/Foo.class under dir this adds pkg.impl.Foo; 6 is the length of
						// ".class".
						files.map(file -> dir.relativize(file).toString())
								.filter(file -> file.endsWith(".class"))
								.forEach(file -> names.add(pkg + '.' + file.substring(0, file.length() - 6).replace(File.separatorChar, '.')));
					}
				} else if ("jar".equals(url.getProtocol())) {
					for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
						final String file = entry.getName();
						// The slash keeps a sibling such as com/syvirelx out.
						if (file.startsWith(root + '/') && file.endsWith(".class")) {
							names.add(file.substring(0, file.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			// When thrown while REGISTRY is built, this surfaces as an ExceptionInInitializerError
			// at the first use of Registry.
			throw new QuartetRuntimeException("Cannot list the classes of " + pkg, e);
		}
		return names;
	}

}
