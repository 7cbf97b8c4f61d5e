package com.selsaren.store.log.impl;

import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

/**
 * Message signalling that a branch was removed.
 */
public class MessageBranchDeleted extends ALogMessage {

	/** Name of the removed branch */
	protected final String branch;

	/**
	 * Constructor
	 * @param branch name of the removed branch
	 */
	public MessageBranchDeleted(String branch) {
		this.branch = branch;
	}

	@Override
	public int getType() {
		return LOG_BRANCH_DELETED;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		// Replay hands the handler the branch name exactly as it was given to the constructor.
		handler.deleteBranch(branch);
	}

	@Override
	public String toString() {
		return "MessageBranchDeleted [branch=" + branch + "]";
	}

}
