package com.selsaren.store.log.impl;

import com.selsaren.store.replication.IMasterReplicationHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * {@link OutputStream} used to write on a file and send the same data to another server using a socket channel.
 *  
 *
 */
public class SocketFileOutputStream extends OutputStream {

	/** Number of bytes written before the data is sent through the master handler. */
	protected final int SOCKET_CACHE_CAPACITY = 1024;
	/** The file channel used to write the file log. */
	protected final FileChannel fileChannel;
	/** The replication handler used to write and wait for acknowledgment. */
	protected final IMasterReplicationHandler masterHandler;
	/** The buffer containing the data. */
	protected final ChunkedMappedByteBuffer buf;
	
	/** The number of bytes written since the last flush. */ 
	protected int nbWrittenBytes = 0;

	/**
	 * Constructor.
	 * @param masterHandler where the data will be sent
	 * @param fileChannel the file channel to which we write the data
	 * @throws IOException if the buffer over the file channel cannot be created
	 */
	public SocketFileOutputStream(IMasterReplicationHandler masterHandler, FileChannel fileChannel) throws IOException {
		this.fileChannel = fileChannel;
		this.masterHandler = masterHandler;
		
		/* Use the log split parameter to know how big the buffer should be:
		 *  if no split is defined, make the buffer as big as it can be; 
		 *  otherwise, make it as big as the split. 
		 */
		long logConfigSplitFileSize = this.masterHandler.getReplicationConfiguration().getLogConfiguration().getSplitFileSize();
		long map_size = ((logConfigSplitFileSize) == 0) ? Integer.MAX_VALUE : Math.min(Integer.MAX_VALUE, logConfigSplitFileSize<<10);

		this.buf = new ChunkedMappedByteBuffer(fileChannel, (int)map_size);
	}
	
	@Override
	public void write(int b) throws IOException {
		buf.put((byte) b);
		
		nbWrittenBytes++;
		tryWriteToSocket();
	}
	
	/**
	 * Tries to flush the data if we have written too much.
	 * @throws IOException 
	 */
	protected void tryWriteToSocket() throws IOException {
		if(nbWrittenBytes >= SOCKET_CACHE_CAPACITY) {
			flush();
			nbWrittenBytes = 0;
		}
	}
	
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		buf.put(b, off, len);
		
		nbWrittenBytes+=len;
		tryWriteToSocket();
	}
	
	@Override
	public void flush() throws IOException  {
		final ByteBuffer bufSocket = buf.slice();
		masterHandler.write(bufSocket);
	}
	
	@Override
	public void close() throws IOException {
		forceWrite();
		buf.close();
		fileChannel.close();
	}
	
	public void forceWrite() throws IOException {
		buf.force();
	}
}
