/*
 * Reports JDK direct-buffer statistics and lets callers charge or release bytes against the JVM's
 * direct memory limit. Statistics are read directly from the JDK-internal SharedSecrets and VM
 * classes. Reservation calls the non-public reserveMemory and unreserveMemory methods of
 * java.nio.Bits through reflection. One NioAccessor holding those Method handles is created on
 * first use by nioAccessor() and shared by all static methods. Reflection failures are logged, but
 * Errors raised inside the JDK methods propagate to the caller.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.util.impl.UnsafeUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.internal.access.SharedSecrets;
import jdk.internal.misc.VM;

/**
 * Helper to get stats about memory allocated by {link ByteBuffer#allocateDirect()}.
 */
public class DirectMemory {

	private static final Logger LOG = MessagesDatastore.getLogger(DirectMemory.class);

	/**
	 * Added to each reservation when the VM requests page-aligned direct memory.
	 */
	protected static final int PAGE_SIZE = UnsafeUtil.pageSize();

	protected static NioAccessor nioAccessor;


	// Public API .................................................................................................................

	/**
	 * Yield direct memory allocated by ByteBuffer
	 */
	public static long getReservedMemory() {

		return nioAccessor().getReservedMemory();
	}

	public static long getTotalCapacity() {

		return nioAccessor().getTotalCapacity();
	}

	public static long getCount() {

		return nioAccessor().getCount();
	}

	public static long getMaxDirectMemory() {

		return nioAccessor().getMaxMemory();
	}

	protected static void reserveMemory(final int bytes) {

		// The first argument passed is the padded size and the second is the requested count. For
		// example, 4096 bytes with page alignment and a 4096-byte page give 8192, while 0 bytes
		// without alignment give 1.
		final long size = Math.max(1L, (long)bytes + (VM.isDirectMemoryPageAligned() ? PAGE_SIZE : 0));

		try {
			nioAccessor().reserveMemoryMethod.invoke(null, size, bytes);
		}
		catch (final InvocationTargetException e) {
			// Rethrows an Error raised inside Bits.reserveMemory, such as an OutOfMemoryError when
			// the limit would be exceeded; other target exceptions are only logged.
			handleInvocationTargetException(e);
		}
		catch (IllegalAccessException | IllegalArgumentException e) {
			LOG.log(Level.WARNING, "Failed reserving " + bytes + " bytes of memory.", e);
			// Walks the cause chain and rethrows the first OutOfMemoryError found, so an
			// exhausted-memory condition is not hidden by the warning.
			Throwable t = e;
			while(t.getCause() != null) {
				t = t.getCause();
				if (t instanceof OutOfMemoryError) {
					throw (OutOfMemoryError)t;
				}
			}
		}
	}

	protected static void unreserveMemory(final int bytes) {

		// Padded the same way as reserveMemory, so unreserving the same byte count undoes one
		// matching reservation.
		final long size = Math.max(1L, (long)bytes + (VM.isDirectMemoryPageAligned() ? PAGE_SIZE : 0));

		try {
			nioAccessor().unreserveMemoryMethod.invoke(null, size, bytes);
		}
		catch (final InvocationTargetException e) {
			handleInvocationTargetException(e);
		}
		catch (IllegalAccessException | IllegalArgumentException e) {
			LOG.log(Level.WARNING, "Failed unreserving  " + bytes + " bytes of memory.", e);
		}
	}

	// Helpers ....................................................................................................................

	protected static void handleInvocationTargetException(final InvocationTargetException e) {

		final Throwable targetException = e.getTargetException();
		// Only Errors escape; any other exception from the target ends in a warning, and the call
		// returns normally.
		if (targetException instanceof Error) {
			throw (Error)targetException;
		}
		LOG.log(Level.WARNING, "Failed invoking method.", e);
	}

	protected static NioAccessor nioAccessor() {

		// Lazy double-checked initialization: the lock is taken only while the shared accessor is
		// still null.
		if (nioAccessor == null) {
			synchronized(DirectMemory.class) {
				if (nioAccessor == null) {
					nioAccessor = new NioAccessor();
				}
			}
		}

		return nioAccessor;
	}

	// Inner classes ..............................................................................................................

	protected static class NioAccessor {

		protected Method reserveMemoryMethod;
		protected Method unreserveMemoryMethod;
		protected Class<?> nioClass;

		/**
		 * Looks up both Bits methods and makes them accessible. On ClassNotFoundException or
		 * NoSuchMethodException it logs and leaves the Method fields null; on SecurityException it
		 * repeats the lookup inside AccessController.doPrivileged.
		 */
		public NioAccessor() {

			try {
				this.nioClass = Class.forName("java.nio.Bits");

				this.reserveMemoryMethod = this.nioClass.getDeclaredMethod("reserveMemory", long.class, long.class);
				this.reserveMemoryMethod.setAccessible(true);

				this.unreserveMemoryMethod = this.nioClass.getDeclaredMethod("unreserveMemory", long.class, long.class);
				this.unreserveMemoryMethod.setAccessible(true);
			}
			catch (ClassNotFoundException | NoSuchMethodException e) {
				LOG.log(Level.WARNING, "Failed initializing memory reservation hook.", e);
			}
			catch (final SecurityException e) {
				try {
					AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
						@Override
						public Void run() throws Exception {

							NioAccessor.this.nioClass = Class.forName("java.nio.Bits");

							NioAccessor.this.reserveMemoryMethod = NioAccessor.this.nioClass.getDeclaredMethod("reserveMemory", long.class, long.class);
							NioAccessor.this.reserveMemoryMethod.setAccessible(true);

							NioAccessor.this.unreserveMemoryMethod = NioAccessor.this.nioClass.getDeclaredMethod("unreserveMemory", long.class, long.class);
							NioAccessor.this.unreserveMemoryMethod.setAccessible(true);

							return null;
						}
					});
				}
				catch(final PrivilegedActionException pae) {
					// A failure in the privileged retry surfaces as a RuntimeException from the
					// first nioAccessor() call.
					throw new RuntimeException("Failed initializing memory reservation hook.", pae.getCause());
				}
			}
		}

		/**
		 * These statistics do not use the reflected methods; they read the direct buffer pool
		 * exposed through SharedSecrets.
		 */
		protected long getTotalCapacity() {

			// see java.nio.BufferPool
			return SharedSecrets.getJavaNioAccess().getDirectBufferPool().getTotalCapacity();
		}

		protected long getReservedMemory() {

			// see java.nio.BufferPool
			return SharedSecrets.getJavaNioAccess().getDirectBufferPool().getMemoryUsed();
		}

		protected long getCount() {

			// see java.nio.BufferPool
			return SharedSecrets.getJavaNioAccess().getDirectBufferPool().getCount();
		}

		protected long getMaxMemory() {

			return VM.maxDirectMemory();
		}
	}

	// Tests ......................................................................................................................

	public static void main(final String[] params) throws Exception {

		System.out.println(DirectMemory.getMaxDirectMemory());

		final int m2 = 32 * 1024 * 1024;
		// Reserves 32, then 16, then 8 MiB, and prints used memory, capacity and buffer count
		// after each step.
		DirectMemory.reserveMemory(m2);

		System.out.println(DirectMemory.getReservedMemory());
		System.out.println(DirectMemory.getTotalCapacity());
		System.out.println(DirectMemory.getCount());

		DirectMemory.reserveMemory(m2 / 2);

		System.out.println(DirectMemory.getReservedMemory());
		System.out.println(DirectMemory.getTotalCapacity());
		System.out.println(DirectMemory.getCount());

		DirectMemory.reserveMemory(m2 / 4);

		System.out.println(DirectMemory.getReservedMemory());
		System.out.println(DirectMemory.getTotalCapacity());
		System.out.println(DirectMemory.getCount());

		// 14 * m2 / 8 is 56 MiB, the sum of the three reservations.
		DirectMemory.unreserveMemory(14 * m2 / 8);

		System.out.println(DirectMemory.getReservedMemory());
		System.out.println(DirectMemory.getTotalCapacity());
		System.out.println(DirectMemory.getCount());
	}
}
