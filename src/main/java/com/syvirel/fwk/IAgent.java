package com.syvirel.fwk;

import java.util.Properties;

/**
 * A component with a life cycle: created, initialized, then started, paused and resumed, and at
 * last stopped.
 */
public interface IAgent {

	/** The states of an agent */
	enum State {
		/** Created, not initialized yet */
		CREATED,
		/** Initialized, not started yet */
		INIT,
		/** Started and running */
		STARTED,
		/** Paused, until resumed */
		PAUSED,
		/** Stopped for good */
		STOPPED
	}

	/**
	 * @return the current state
	 */
	State getState();

	/**
	 * Initializes the agent, from {@link State#CREATED} to {@link State#INIT}.
	 * @param properties the properties of the agent, may be null
	 * @throws AgentException if the agent is not in the CREATED state or fails to initialize
	 */
	void init(Properties properties) throws AgentException;

	/**
	 * Starts the agent, from {@link State#INIT} to {@link State#STARTED}.
	 * @throws AgentException if the agent is not initialized or fails to start
	 */
	void start() throws AgentException;

	/**
	 * Pauses the agent, from {@link State#STARTED} to {@link State#PAUSED}.
	 * @throws AgentException if the agent is not started or fails to pause
	 */
	void pause() throws AgentException;

	/**
	 * Resumes the agent, from {@link State#PAUSED} to {@link State#STARTED}.
	 * @throws AgentException if the agent is not paused or fails to resume
	 */
	void resume() throws AgentException;

	/**
	 * Stops the agent for good, from any state but {@link State#CREATED} and {@link State#STOPPED}.
	 * @throws AgentException if the agent cannot be stopped or fails to stop
	 */
	void stop() throws AgentException;

}
