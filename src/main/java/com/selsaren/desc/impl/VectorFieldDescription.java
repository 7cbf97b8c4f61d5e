package com.selsaren.desc.impl;

import com.selsaren.desc.IVectorFieldDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.Types;
import com.selsaren.vector.impl.Vectors;

/**
 * Description of a vector field, an array of a component type, set step by step by the store
 * description builder.
 */
public class VectorFieldDescription extends FieldDescription implements IVectorFieldDescription {

	/** Type of the components, e.g. {@link Types#TYPE_DOUBLE} */
	protected final int componentType;

	/** Size of the vectors, 0 when not fixed */
	protected int size;

	/** Whether the vectors are swapped to disk */
	protected boolean swapped;

	/** Directory of the swapped vectors */
	protected String swappingDirectory;

	/** Number of components per block of vectors */
	protected int vectorBlockSize = Vectors.DEFAULT_BLOCK_SIZE;

	/** Separator of the components when a vector is parsed */
	protected String parsingSeparator;

	/**
	 * A non nullable field holding arrays of the component type.
	 *
	 * @param name the name of the field
	 * @param componentType the literal of the component type, e.g. "double"
	 */
	public VectorFieldDescription(String name, String componentType) {
		// The field's own type literal is the component literal with "[]" appended, e.g. "double"
		// gives "double[]".
		super(name, componentType + "[]");
		final ILiteralType component = LiteralType.checkAndGetType(componentType);
		// The component type code keeps the content type and the primitive flag of the literal;
		// the three other flags of Types.createType are always passed as false.
		this.componentType = Types.createType(component.getContentType(), false, false, false, component.isPrimitive());
	}

	@Override
	public int getSize() {
		return size;
	}

	/** @param size the size of the vectors */
	public void setSize(int size) {
		// Stored without a check; 0 keeps the size unfixed.
		this.size = size;
	}

	@Override
	public boolean isSwapped() {
		return swapped;
	}

	/** @param swapped whether the vectors are swapped to disk */
	public void setSwapped(boolean swapped) {
		this.swapped = swapped;
	}

	@Override
	public String getSwappingDirectory() {
		return swappingDirectory;
	}

	/** @param swappingDirectory the directory of the swapped vectors */
	public void setSwappingDirectory(String swappingDirectory) {
		this.swappingDirectory = swappingDirectory;
	}

	@Override
	public int getVectorBlockSize() {
		return vectorBlockSize;
	}

	/** @param vectorBlockSize the number of components per block */
	public void setVectorBlockSize(int vectorBlockSize) {
		// Until this is called the block size stays Vectors.DEFAULT_BLOCK_SIZE; the value is not
		// checked.
		this.vectorBlockSize = vectorBlockSize;
	}

	@Override
	public String getParsingSeparator() {
		return parsingSeparator;
	}

	/** @param parsingSeparator the separator of the components when a vector is parsed */
	public void setParsingSeparator(String parsingSeparator) {
		this.parsingSeparator = parsingSeparator;
	}

	@Override
	public int getComponentType() {
		return componentType;
	}

	/** @param defaultValue the default vector */
	public void setDefaultValue(Object defaultValue) {
		// Set on the inherited field as given, with no check against the component type.
		this.defaultValue = defaultValue;
	}

}
