/*
 * Holds the settings used when allocating vector storage: an optional swap directory, a vector
 * block size and a component type code from Types. Equality and hashing use those three fields
 * only. The id, taken from IDS.map at construction, is left out of both. The static factories all
 * pass a null swap directory.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.Types;

public class VectorsAllocationSettings implements IAllocationSettings{

    protected final String swapDir;
    protected final int vectorBlockSize;
    protected final int componentType;
    protected final int id;

    public VectorsAllocationSettings(String swapDir, int vectorBlockSize, int componentType) {
        super();
        this.swapDir = swapDir;
        this.vectorBlockSize = vectorBlockSize;
        this.componentType = componentType;
        // Every field is assigned before this is handed to IDS.map, so anything map reads from the
        // instance, including equals or hashCode, sees complete values.
        this.id = IDS.map(this);
    }
    
    @Override
    public String getSwapDirectory() {
        return swapDir;
    }

    @Override
    public int getVectorBlockSize() {
        return vectorBlockSize;
    }

    @Override
    public int getComponentType() {
        return componentType;
    }
    
    @Override
    public int getId() {
        return id;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The id is left out of the hash, matching equals, so two settings with the same
        // directory, block size and type hash alike whatever ids they were given.
        result = prime * result + componentType;
        result = prime * result + ((swapDir == null) ? 0 : swapDir.hashCode());
        result = prime * result + vectorBlockSize;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses exact class comparison instead of instanceof, so a subclass instance is never equal
        // to a plain VectorsAllocationSettings.
        if (getClass() != obj.getClass())
            return false;
        VectorsAllocationSettings other = (VectorsAllocationSettings) obj;
        if (componentType != other.componentType)
            return false;
        // A null swap directory equals only another null, which is the value every factory method
        // below uses.
        if (swapDir == null) {
            if (other.swapDir != null)
                return false;
        } else if (!swapDir.equals(other.swapDir))
            return false;
        if (vectorBlockSize != other.vectorBlockSize)
            return false;
        return true;
    }

    

    @Override
    public String toString() {
        // Converts the type code with Types.toString so it reads as a name, and includes the id
        // even though equality ignores it.
        return "VectorsAllocationSettings [swapDir=" + swapDir + ", vectorBlockSize=" + vectorBlockSize + ", componentType=" + Types.toString(componentType) + ", id=" + id + "]";
    }

    public static IAllocationSettings create(int vectorBlockSize, int componentType) {
        return new VectorsAllocationSettings(null, vectorBlockSize, componentType);
    }
    
    public static IAllocationSettings createDouble(int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_DOUBLE);
    }
    public static IAllocationSettings createFloat(int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_FLOAT);
    }
    public static IAllocationSettings createLong(int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_LONG);
    }
    public static IAllocationSettings createInt(int vectorBlockSize) {
        return new VectorsAllocationSettings(null, vectorBlockSize, Types.TYPE_INT);
    }
    
    public static IAllocationSettings createObject() {
        // Object settings use -1 as the block size. This still takes part in equals and hashCode
        // like any other value.
        return new VectorsAllocationSettings(null, -1, Types.TYPE_OBJECT);
    }
    
}
