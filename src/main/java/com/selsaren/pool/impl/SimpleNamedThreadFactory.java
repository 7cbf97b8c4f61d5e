/*
 * ThreadFactory that names threads name-0, name-1 and so on from a per-factory counter and can
 * make them daemons; QFSPools uses it for its schedulers.
 */
package com.selsaren.pool.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleNamedThreadFactory implements ThreadFactory {

	protected final String name;
	protected final AtomicLong threadCount;
	protected final boolean isDaemon;

	public SimpleNamedThreadFactory(String name, boolean isDeamon) {
		this.name = name;
		this.threadCount = new AtomicLong();
		this.isDaemon = isDeamon;
	}

	@Override
	public Thread newThread(Runnable r) {
		String name = this.name+"-"+threadCount.getAndIncrement();
		Thread t = new Thread(r, name);
		if(isDaemon) {
			t.setDaemon(true);
		}
		return t;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName()+"[name="+name+"]";
	}

}
