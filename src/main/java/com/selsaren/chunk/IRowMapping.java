/*
 * Maps a row number to another row; the nested writable type records mappings, and destroy returns
 * a Runnable for cleanup.
 */
package com.selsaren.chunk;

import com.selsaren.monitoring.memory.IMemoryMonitored;

public interface IRowMapping extends IMemoryMonitored {

	public static final int NO_ROW = -1;

	public int get(int row);

	public Runnable destroy();

	interface IWritableRowMapping extends IRowMapping {

		public void map(int row, int mappedRow);

	}

}
