package com.selsaren.desc;

/**Additional description of a vector field */
public interface IVectorFieldDescription extends IFieldDescription{

	/** @return the number of components vector of that type have */
	int getSize();
	/** @return whether the vector field is swapped to files */
	boolean isSwapped();
	/** @return directory where to put the swapped data */
	String getSwappingDirectory();
	/** @return the size of vector data chunks (number of vectors) */
	int getVectorBlockSize();
	/** @return the separator of the String formatted vectors */
	String getParsingSeparator();
	/** @return the component type of the vector */
	int getComponentType();
}
