package com.selsaren.literal.impl;

import com.selsaren.desc.IFieldDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Set;

/**	Basic, plugin based description of a Java type literal
 */
public class LiteralType extends PluginValue implements ILiteralType {

	private static final long serialVersionUID = 1L;

	protected final int contentType;
	protected final String literal;
	protected final boolean isArray;
	protected final String pluginParser;
	protected final boolean isPrimitive;
	protected final Class<?> contentClass;
	
	/** Constructs a new {@link LiteralType}
	 *  @param literal {@link #literal}
	 *  @param contentType {@link #contentType}
	 *  @param isArray {@link #isArray}
	 *  @param pluginParser {@link #pluginParser}
	 *  @param isPrimitive {@link #isPrimitive}
	 */
	public LiteralType(String literal, int contentType,
			boolean isArray, String pluginParser, boolean isPrimitive) {
		this(literal, contentType, isArray, pluginParser, isPrimitive, null);
	}
	/**	Constructs a new {@link LiteralType}
	 *  @param literal {@link #literal}
	 *  @param contentType {@link #contentType}
	 *  @param isArray {@link #isArray}
	 *  @param pluginParser {@link #pluginParser}
	 *  @param isPrimitive {@link #isPrimitive}
	 *  @param contentClass {@link #contentClass}, derived from the type when null
	 */
	public LiteralType(String literal, int contentType,
			boolean isArray, String pluginParser, boolean isPrimitive, Class<?> contentClass) {
		// The plugin key is the parser name, not the literal, so key() and toString() return
		// pluginParser; two types with the same parser name would collide.
		super(pluginParser);
		this.pluginParser = pluginParser;
		this.contentType = contentType;
		this.literal = literal;
		this.isArray = isArray;
		this.isPrimitive = isPrimitive;
		// When no class is given it is derived from the type code, built with the primitive flag
		// passed twice and nullable set to true.
		this.contentClass = contentClass != null ? contentClass : Types.getTypeClass(Types.createType(contentType, isPrimitive, true, isArray, isPrimitive));
	}
	
	public LiteralType(Class<?> contentClass) {
		// Uses the simple class name as literal and 128, the code the plugin uses for Object, with
		// a null parser name and so a null plugin key.
		this(contentClass.getSimpleName(), 128, false, null, false, contentClass);
	}
	
	@Override
	public String description() {
		return literal + " description";
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public int getContentType() {
		return contentType;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean isArray() {
		return isArray;
	}

	@Override
	public String getParser() {
		return pluginParser;
	}
	
	@Override
	public Object key() {
		return name;
	}
	
	@Override
	public boolean isPrimitive() {
		return isPrimitive;
	}
	
	@Override
	public Class<?> getContentClass() {
		return contentClass;
	}
	
	/**	Instantiates the correct type described with the given String for dataType
	 *  @param dataType
	 *  @return the instantiated {@link ILiteralType} or null if dataType is null
	 */
	public static ILiteralType getType(String dataType) {
		// A description matching no registered or variable key is expected to give null here,
		// which checkAndGetType turns into an exception.
		return dataType == null ? null : (ILiteralType) Registry.getPlugin(ILiteralType.class).valueOf(dataType);
	}

	/**	First calls {@link #getType(String)}, checks that it is valid and throws 
	 *  an exception if it is null
	 *  @param dataType
	 *  @return the instantiated {@link ILiteralType}
	 *  @throws ConfigurationException if {@link #getType(String)} returns null
	 */
	public static ILiteralType checkAndGetType(String dataType) {
		ILiteralType associatedLiteral = getType(dataType);
		if (associatedLiteral == null) {
			// The error lists every registered key so the configuration can be corrected.
			Set<Object> keys=Registry.getPlugin(ILiteralType.class).keys();			
			throw new ConfigurationException("Type " + dataType + " is unknown.", "Use one of the following types " + keys.toString());
		}
		return associatedLiteral;
	}
	
	/**	Calls {@link #checkAndGetType(String)} and then {@link Types#createType(int, boolean, boolean, boolean, boolean)}
	 *  @param fieldDescription
	 *  @param hasDictionary
	 *  @return the type associated with the given {@link IFieldDescription} and whether it has a dictionary
	 *  @throws ConfigurationException if {@link #checkAndGetType(String)} throws this exception
	 */
	public static int getType(IFieldDescription fieldDescription, boolean hasDictionary) {
		try {
			ILiteralType type = LiteralType.checkAndGetType(fieldDescription.getDataType());
			// Dictionary use comes from the caller and nullability from the field description;
			// only content type, array and primitive flags come from the literal.
			return Types.createType(type.getContentType(), hasDictionary, fieldDescription.isNullable(), type.isArray(), type.isPrimitive());
		} catch (ConfigurationException e) {
			// Rewraps the error to name the offending field while keeping the original recommended
			// action.
			throw new ConfigurationException("Field " + fieldDescription + " is of unknown type.", e.getRecommendedAction(), e);
		}
	}
}
