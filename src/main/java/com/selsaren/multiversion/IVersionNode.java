package com.selsaren.multiversion;

/**
 * Contains an actual version and manages the versions chain.
 *
 * @param <V> the version type
 * @param <P> the node type
 *             @see #getPrevious()
 */
public interface IVersionNode<V extends IVersion,P extends IVersionNode<V,P>> {

    /**
     * The version stored at this node.
     */
    V getVersion();
    
    /**
     * Walking previous steps back through older versions of the chain.
     */
    P getPrevious();
    
    /**
     * The epoch-history entry that controls when this node is released.
     */
    IHistoryNode getHistoryNode();
    

}
