package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link IAgent} whose state changes atomically: a change is taken by one caller only, from the
 * states it is allowed from, and the state goes back when the change fails.
 */
public abstract class AAtomicAgent implements IAgent, Serializable {

	private static final long serialVersionUID = 1L;

	/** The current state */
	protected final AtomicReference<State> state = new AtomicReference<>(State.CREATED);

	/** The properties given at initialization */
	protected Properties properties;

	@Override
	public State getState() {
		return state.get();
	}

	@Override
	public void init(Properties properties) throws AgentException {
		// The lambda adapts doInit, which also takes the properties, to a step.
		change(State.INIT, previous -> doInit(previous, properties), State.CREATED);
	}

	@Override
	public void start() throws AgentException {
		change(State.STARTED, this::doStart, State.INIT);
	}

	@Override
	public void pause() throws AgentException {
		change(State.PAUSED, this::doPause, State.STARTED);
	}

	@Override
	public void resume() throws AgentException {
		change(State.STARTED, this::doResume, State.PAUSED);
	}

	@Override
	public void stop() throws AgentException {
		// A stop is refused from CREATED and from STOPPED.
		change(State.STOPPED, this::doStop, State.INIT, State.STARTED, State.PAUSED);
	}

	/** A step of a state change, given the state before */
	protected interface IStep {
		/**
		 * @param previousState the state before
		 * @throws AgentException if the step fails
		 */
		void run(State previousState) throws AgentException;
	}

	/**
	 * Moves to a state and runs its step; the state goes back when the step fails.
	 * @param target the new state
	 * @param step the step
	 * @param from the states the change is allowed from
	 * @throws AgentException if the agent is in none of the given states, or the step fails
	 */
	protected void change(State target, IStep step, State... from) throws AgentException {
		// The state moves before the step runs, so a concurrent change of the same kind fails
		// instead of running the step twice; during the step getState shows the target.
		final State previous = moveTo(target, from);
		try {
			step.run(previous);
		} catch (AgentException | RuntimeException e) {
			// Back to the state before, so the change can be tried again.
			state.set(previous);
			throw e;
		}
	}

	/**
	 * Moves atomically to a state from one of the given ones.
	 * @param target the new state
	 * @param from the states the move is allowed from
	 * @return the state before the move
	 * @throws AgentException if the agent is in none of the given states
	 */
	protected State moveTo(State target, State... from) throws AgentException {
		// Each allowed state is tried in turn; compareAndSet succeeds for one caller only, so of
		// concurrent callers only one moves.
		for (State previous : from) {
			if (state.compareAndSet(previous, target)) {
				return previous;
			}
		}
		// The state in the message is read again and may differ from the one the attempts saw.
		throw new AgentException("Cannot move " + getClass().getSimpleName() + " from " + state.get() + " to " + target + ".");
	}

	/**
	 * Initializes the agent; keeps the properties.
	 * @param previousState the state before
	 * @param properties the properties, may be null
	 * @throws AgentException if the initialization fails
	 */
	protected void doInit(State previousState, Properties properties) throws AgentException {
		// An override that skips this call leaves the properties null.
		this.properties = properties;
	}

	/**
	 * Starts the agent.
	 * @param previousState the state before
	 * @throws AgentException if the start fails
	 */
	protected abstract void doStart(State previousState) throws AgentException;

	/**
	 * Pauses the agent.
	 * @param previousState the state before
	 * @throws AgentException if the pause fails
	 */
	protected abstract void doPause(State previousState) throws AgentException;

	/**
	 * Resumes the agent.
	 * @param previousState the state before
	 * @throws AgentException if the resumption fails
	 */
	protected abstract void doResume(State previousState) throws AgentException;

	/**
	 * Stops the agent.
	 * @param previousState the state before
	 * @throws AgentException if the stop fails
	 */
	protected abstract void doStop(State previousState) throws AgentException;

}
