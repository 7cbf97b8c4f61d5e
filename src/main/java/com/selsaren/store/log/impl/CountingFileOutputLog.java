/*
 * An OutputLog that also counts the bytes its object stream produces. newInstance stacks an
 * ObjectOutputStream on a counting stream, which sits on a BufferedOutputStream over a file or
 * socket-backed file stream. Because the counter sits above the buffer, bytesWritten includes
 * bytes still held in the buffer. prepareCommit forces a write after logging the prepare message.
 */
package com.selsaren.store.log.impl;

import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.transaction.ITransactionInformation;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.LongAdder;

/**
 * An {@link OutputLog} that counts the number of bytes written.
 */
public class CountingFileOutputLog extends OutputLog {

	protected final CountingOutputStream counter;
	protected final SocketFileOutputStream sfos;

	protected CountingFileOutputLog(ObjectOutputStream oos, CountingOutputStream counter) {
		this(oos, counter, null);
	}

	protected CountingFileOutputLog(ObjectOutputStream oos, CountingOutputStream counter, SocketFileOutputStream sfos) {
		super(oos);
		this.counter = counter;
		this.sfos = sfos;
	}

	/**
	 * Return the number of bytes written.
	 *
	 * @return the number of bytes written
	 */
	public long bytesWritten() {
		return counter.getCount();
	}

	public static CountingFileOutputLog newInstance(Path path) throws IOException {
		OutputStream os = FileOutputLog.createStream(path, !FileOutputLog.DENY_OVERWRITE);
		return newInstance(os);
	}

	public static CountingFileOutputLog newInstance(Path path, IMasterReplicationHandler masterHandler) throws IOException {
		OutputStream os = SocketFileOutputLog.createStream(path, !FileOutputLog.DENY_OVERWRITE, masterHandler);

		return newInstance(os);
	}

	protected static CountingFileOutputLog newInstance(OutputStream os) throws IOException {
		BufferedOutputStream bos = new BufferedOutputStream(os);
		CountingOutputStream cos = new CountingOutputStream(bos);
		// The ObjectOutputStream constructor writes its 4-byte stream header at once, so a new log
		// already reports 4 bytes written.
		ObjectOutputStream oos = new ObjectOutputStream(cos);

		// The socket-backed stream is kept in sfos only on this path; file-only logs leave it
		// null.
		if(os instanceof SocketFileOutputStream) {
			return new CountingFileOutputLog(oos, cos, (SocketFileOutputStream) os);
		} else {
			return new CountingFileOutputLog(oos, cos);
		}
	}

	protected static class CountingOutputStream extends OutputStream {

		/**
		 * A LongAdder lets concurrent writes add to the count without locking; getCount sums its
		 * cells.
		 */
		protected final LongAdder count;
		protected final OutputStream dout;

		public CountingOutputStream(OutputStream underlying) {
			dout = underlying;
			count = new LongAdder();
		}

		@Override
		public void write(int b) throws IOException {
			count.increment();
			dout.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			count.add(b.length);
			dout.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The count is raised before delegating, so if the underlying write throws, the count
			// still includes those bytes.
			count.add(len);
			dout.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			dout.flush();
		}

		@Override
		public void close() throws IOException {
			dout.close();
		}

		/**
		 * @return the count
		 */
		public long getCount() {
			return count.longValue();
		}
	}
	
	@Override
	public void prepareCommit(long commitId, ITransactionInformation datastoreTransaction) throws LogWriteException {
		super.prepareCommit(commitId, datastoreTransaction);
		// The prepared commit is pushed past the buffer to the underlying stream before this
		// method returns.
		forceWrite();
	}

}
