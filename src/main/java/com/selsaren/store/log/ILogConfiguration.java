package com.selsaren.store.log;

import com.syvirel.fwk.IClone;

import java.util.List;
import java.util.Locale;

/**
 * The class <code>ILogConfiguration</code> defines all the parameters necessary to finely tune the Snapshotter
 * behaviour. 
 *
 */
public interface ILogConfiguration extends IClone<ILogConfiguration> {

	/**
	 * @return The absolute path to the folder to do the snapshot in.
	 */
	public String getLogFolder();
	
	/**
	 * Returns the date format to add as a prefix to the snapshot file in the form:
	 * <ul>
	 * <li> 1st part: <code>&lt;formatted date&gt;&lt;separator&gt;</code> </li>
	 * <li> 2nd part (optional): <code>part&lt;part nb&gt;&lt;separator&gt;</code> </li>
	 * <li> 3rd part: <code>&lt;objectName&gt;</code> </li>
	 * <li> 4th part (optional): <code>&lt;separator&gt;part&lt;part nb&gt;</code> </li>
	 * </ul>
	 * If a different format is being used, please make sure that the snapshot file names remain unique.
	 * @return the snapshot date format.
	 */
	public String getPrefixFormat();

	/**
	 * @return The locale according to which the date will be formatted.
	 */
	public Locale getFormatLocale();
	
	/** @return The maximum duration of each log file, in milliseconds */
	public long getSplitFileDuration();
	
	/** @return The maximum size of each log file in bytes */
	public long getSplitFileSize();
	
	/** @return A timeout (in ms) before which we should retry to connect to a replica */
	public long getRetryTimeoutMs();
	
	/**
	 * Ignored Stores will not be covered by the replication process.
	 * 
	 * @return the names of the stores ignored by the log
	 */
	public List<String> getStoresToIgnore();
	
}
