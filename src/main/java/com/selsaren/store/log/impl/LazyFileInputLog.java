package com.selsaren.store.log.impl;

import com.selsaren.store.log.IInputLog;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Lazy wrapper around {@link FileInputLog}.
 */
public class LazyFileInputLog implements IInputLog {

	protected FileInputLog fileInputLog;
	protected final Path path;

    public LazyFileInputLog(Path path) {
        this.path = path;
    }

    @Override
    public void close() throws IOException {
        getFileInputLog().close();
    }

    @Override
    public ILogMessage read() throws IOException, LogWriteException {
        return getFileInputLog().read();
    }

    @Override
    public void readAll(ILogHandler handler) throws IOException, LogWriteException {
        getFileInputLog().readAll(handler);
    }

    @Override
    public void rewind() throws IOException {
        getFileInputLog().rewind();
    }

    /**
     * Gets the wrapped file input log, creating it on first use
     * @return file input log
     * @throws IOException if the file input log cannot be created
     */
    protected FileInputLog getFileInputLog() throws IOException {
        if(fileInputLog == null) {
            // The file is opened on first use by any method, close() included. If the constructor
            // throws, the field stays null and the next call tries again.
            fileInputLog = new FileInputLog(this.path);
        }
        return this.fileInputLog;
    }

}
