package com.selsaren.store.log.impl;

import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ALogMessage;
import com.selsaren.store.log.ILogHandler;

/**
 * Log message defining the schema of the stores; it comes before any transaction so that replay
 * can rebuild the stores it describes.
 */
public class MessageDefineSchema extends ALogMessage {

	/** Format of the schema */
	protected final IDatastoreSchemaFormat format;

	/**
	 * Constructor
	 * @param format format of the schema
	 */
	public MessageDefineSchema(IDatastoreSchemaFormat format) {
		this.format = format;
	}

	@Override
	public int getType() {
		return LOG_DEFINE_SCHEMA;
	}

	@Override
	public void forward(ILogHandler handler) throws LogWriteException {
		// The handler receives the same format object that was passed to the constructor; this
		// message keeps no copy of it.
		handler.setSchemaFormat(format);
	}

	@Override
	public String toString() {
		return "MessageDefineSchema [format=" + format + "]";
	}

}
