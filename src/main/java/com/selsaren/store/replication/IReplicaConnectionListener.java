package com.selsaren.store.replication;

/**
 * Interface for selectable channel listeners handling replica connections
 */
public interface IReplicaConnectionListener extends ISelectableChannelListener {

}
