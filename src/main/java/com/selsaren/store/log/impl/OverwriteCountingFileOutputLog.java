package com.selsaren.store.log.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Creates CountingFileOutputLog instances whose output stream is opened with overwriting allowed.
 */
public class OverwriteCountingFileOutputLog {
  protected static final boolean ALLOW_OVERWRITE = true;

  /**
   * ALLOW_OVERWRITE makes the stream replace any existing file at path instead of failing.
   */
  public static CountingFileOutputLog newInstance(Path path) throws IOException {
    OutputStream os = FileOutputLog.createStream(path, ALLOW_OVERWRITE);
    return CountingFileOutputLog.newInstance(os);
  }
}
