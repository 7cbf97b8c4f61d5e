package com.selsaren.pool.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.platform.IPlatform;

import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Specific thread class for QFS that support threads dedication.
 */
public class QFSThread extends NamedThread {

	protected final static Logger LOGGER = MessagesDatastore.getLogger(QFSThread.class);

	protected int nodeId;
	final int poolId;
	
	/**
	 * A negative nodeId means the thread is left unbound.
	 */
	public QFSThread(ForkJoinPool pool, int poolId, String name, int nodeId)
	{
		super(pool, name);
		this.poolId = poolId;
		this.nodeId = nodeId;
	}
	
	public int getPoolId() {
		return poolId;
	}
	
	@Override
	public int getNodeId() {
		return nodeId;
	}
	
	/** After this thread started, we try dedicate it. */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (nodeId >= 0)
		{
			try
			{
				// Binding happens on the worker's own thread, since the platform call applies to
				// the calling thread.
				IPlatform.CURRENT_PLATFORM.setNumaNode(nodeId);
				if (LOGGER.isLoggable(Level.FINE))
				{
					LOGGER.fine("Setting numa node " + nodeId + " for thread " + getId());
				}
				
				try {
					Thread.sleep(1);  // This sleep seems useful to actually place the thread in the proper node.
				} catch (InterruptedException e) {
					LOGGER.info("Unable to wait for thread to be placed properly.");
				}


			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Unable to bind this thread on node "+nodeId, e);
			}

		}
	}
}
