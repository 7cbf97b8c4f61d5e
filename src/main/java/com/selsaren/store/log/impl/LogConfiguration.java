package com.selsaren.store.log.impl;

import com.selsaren.store.log.ILogConfiguration;

import java.util.List;
import java.util.Locale;

/**
 * An immutable container of all parameters of an {@link AFileOutputLog}.
 */
public class LogConfiguration implements ILogConfiguration {

  /** See {@link #getLogFolder()}. */
  protected final String logFolder;
  /** See {@link #getPrefixFormat()}. */
  protected final String prefixFormat;
  /** See {@link #getFormatLocale()}. */
  protected final Locale formatLocale;
  /** See {@link #getSplitFileDuration()}. */
  protected final long splitFileDuration;
  /** See {@link #getSplitFileSize()}. */
  protected final long splitFileSize;
  /** See {@link #getRetryTimeoutMs()} */
  protected final long retryTimeoutMs;
  /** See {@link #getStoresToIgnore()} */
  protected final List<String> storesToIgnore;

  /**
   * @param logFolder parent log folder.
   * @param prefixFormat prefix/file name.
   * @param formatLocale Locale used when formatting date and time.
   * @param splitFileDuration none-zero number of milliseconds to wait before 
   * log files are rotated. 0 to deactivate. 
   * @param splitFileSize none-zero file size to wait before log files are 
   * rotated. 0 to deactivate. 
   * @param retryTimeout none-zero timeout in milliseconds before writes to the log should be retried in case of a failure.
   */
  public LogConfiguration(String logFolder, String prefixFormat, Locale formatLocale, long splitFileDuration, long splitFileSize, long retryTimeout) {
   // storesToIgnore is left null, so getStoresToIgnore() can return null.
   this(logFolder, prefixFormat, formatLocale, splitFileDuration, splitFileSize, retryTimeout, null);
  }
  
  /**
   * @param logFolder parent log folder.
   * @param prefixFormat prefix/file name.
   * @param formatLocale Locale used when formatting date and time.
   * @param splitFileDuration none-zero number of milliseconds to wait before log files are rotated. 0 to deactivate. 
   * @param splitFileSize none-zero file size to wait before log files are rotated. 0 to deactivate. 
   * @param retryTimeout none-zero timeout in milliseconds before writes to the log should be retried in case of a failure.
   * @param storesToIgnore list of store names whose transactions should be ignored from this log
   */
  public LogConfiguration(String logFolder, String prefixFormat, Locale formatLocale, long splitFileDuration, long splitFileSize, long retryTimeout, List<String> storesToIgnore) {
    super();
    this.logFolder = logFolder;
    this.prefixFormat = prefixFormat;
    this.formatLocale = formatLocale;
    this.splitFileDuration = splitFileDuration;
    this.splitFileSize = splitFileSize;
    this.retryTimeoutMs = retryTimeout;
    this.storesToIgnore = storesToIgnore;
  }

  /** Constructor with default parameters.
   * + no timeout
   * + no file splitting.
   * + no stores to ignore
   * + English locale
   * + "datastore" name prefix
   * + assigned store folder
   */
  public LogConfiguration(String logFolder) {
    // A split duration and split size of 0 turn off both kinds of rotation, and a retry timeout of
    // 0 means no timeout. storesToIgnore is null.
    this(logFolder, "datastore", Locale.ENGLISH, 0, 0, 0);
  }

  @Override
  public String getLogFolder() {
    return this.logFolder;
  }

  @Override
  public String getPrefixFormat() {
    return this.prefixFormat;
  }

  @Override
  public Locale getFormatLocale() {
    return this.formatLocale;
  }

  @Override
  public long getSplitFileDuration() {
    return this.splitFileDuration;
  }

  @Override
  public long getSplitFileSize() {
    return this.splitFileSize;
  }

  @Override
  public long getRetryTimeoutMs() {
    return this.retryTimeoutMs;
  }

  @Override
  public List<String> getStoresToIgnore() {
    // Returns the list given to the constructor, not a copy.
    return this.storesToIgnore;
  }

  /**
   * Returning this is valid only while every field is final and never changed after construction.
   * Adding a mutable field would make clones share state.
   */
  @Override
  public LogConfiguration clone() {
    // configuration is immutable
    return this;
  }
  
}
