package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

/**
 * Message signalling that the epochs from epochFrom to epochTo of a branch were deleted; the
 * branch may be null.
 */
public class MessageEpochsDeleted extends ALogMessage {

	/** Branch of the deleted epochs, may be null */
	protected final String branch;
	/** Lower bound of the deleted epochs */
	protected final long epochFrom;
	/** Upper bound of the deleted epochs */
	protected final long epochTo;

	/**
	 * Constructor
	 * @param branch branch of the deleted epochs, may be null
	 * @param epochFrom lower bound of the deleted epochs
	 * @param epochTo upper bound of the deleted epochs
	 */
	public MessageEpochsDeleted(String branch, long epochFrom, long epochTo) {
		this.branch = branch;
		this.epochFrom = epochFrom;
		this.epochTo = epochTo;
	}

	@Override
	public int getType() {
		return LOG_EPOCH_DELETED;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		// The branch, which may be null, and both bounds go to the handler unchanged. The
		// constructor does not check that epochFrom is at most epochTo.
		handler.deleteEpochs(branch, epochFrom, epochTo);
	}

	@Override
	public String toString() {
		return "MessageEpochsDeleted [branch=" + branch + ", epochFrom=" + epochFrom + ", epochTo=" + epochTo + "]";
	}

}
