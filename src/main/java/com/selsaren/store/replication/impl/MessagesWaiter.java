/*
 * Lets a caller block until a set number of acknowledgments arrive, using a CountDownLatch that
 * each onNewAcknowledgment call lowers by one.
 */
package com.selsaren.store.replication.impl;

import com.selsaren.store.replication.IMessagesWaiter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessagesWaiter implements IMessagesWaiter {

	protected final CountDownLatch latch;

	public MessagesWaiter(int numberMessages) {
		this.latch = new CountDownLatch(numberMessages);
	}

	@Override
	public void onNewAcknowledgment() {

		latch.countDown();
	}

	@Override
	public boolean awaitMessages(long waitTime) throws InterruptedException {

		// Returns true once the count reaches zero, or false if waitTime milliseconds pass first.
		return latch.await(waitTime, TimeUnit.MILLISECONDS);
	}

	@Override
	public int getNbAwaitingMessages() {

		return (int) latch.getCount();
	}
	
	@Override
	public void terminateWait() {
		
		// Counts down to zero so every waiting thread is released at once.
		while(latch.getCount() > 0L) {
			latch.countDown();
		}
	}

	@Override
	public String toString() {
		return "MessagesWaiter [nbMessages=" +  getNbAwaitingMessages() + "]";
	}
}
