package com.selsaren.store.log.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.log.IOutputLog;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link BlockingQueue}-based implementation of {@link ALogMessageHandler}.
 */
public class LogQueue extends ALogMessageHandler implements Runnable {

  /**
   * Maximum number of messages in the default queue. Producers block in handle() once it is full.
   */
  public static final int DEFAULT_QUEUE_CAPACITY = 10000;
  /** Logger */
  private static final Logger logger = MessagesDatastore.getLogger(LogQueue.class);

  /** Message queue */
  protected final BlockingQueue<ILogMessage> queue;
  /** Underlying log, messages are forwarded to it */
  protected final ILogHandler handler;
  /** Contains the exception which caused the consumer thread to fail */
  protected volatile LogWriteException consumerException;

  /**
   * {@link ArrayBlockingQueue} constructor for {@link LogQueue}.
   *
   * @param handler {@link ILogMessage} consumer.
   */
  public LogQueue(ILogHandler handler) {
    this(handler, new ArrayBlockingQueue<ILogMessage>(DEFAULT_QUEUE_CAPACITY));
  }

  /**
   * Constructor with an explicit {@link BlockingQueue}.
   *
   * @param handler {@link ILogMessage} consumer.
   * @param queue {@link BlockingQueue} to use.
   */
  public LogQueue(ILogHandler handler, BlockingQueue<ILogMessage> queue) {
    this.queue = queue;
    this.handler = handler;
  }

  /** Gets the queue */
  public Queue<ILogMessage> getMessageQueue() {
    return this.queue;
  }

  @Override
  public void run() {

    logger.log(Level.INFO, "Starting log message queue.");

    boolean processQueue = true;
    try {
      // The 10 second poll timeout only lets the loop wake up while idle; a null result is a
      // timeout and the loop continues. The loop stops after a close message, a write failure or
      // an interrupt.
      while (processQueue) {
        // Take next event
        ILogMessage message = this.queue.poll(10, TimeUnit.SECONDS);
        if (message == null) {
          logger.log(Level.FINE, "Log message queue is empty.");
        } else {
          processQueue = safeSendMessage(message);
        }
      }

    } catch (InterruptedException e) {
      logger.log(Level.WARNING, "Log message queue was interrupted.", e);
    }

    logger.log(Level.INFO, "Log message queue is terminated.");

    // Close the handler if possible (i.e. if it's an output log) so the underlying stream is closed
    if (this.handler instanceof IOutputLog) {
      // This runs on the consumer thread after the loop ends. A close failure escapes run() as a
      // runtime exception.
      try {
        ((IOutputLog) this.handler).close();
      } catch (IOException e) {
        throw new QuartetRuntimeException("Could not close underlying output log", e);
      }
    }

  }

  /**
   * Safe forwarding of message to the underlying log.
   *
   * @param message to forward.
   */
  protected boolean safeSendMessage(ILogMessage message) {
    try {
      boolean processQueue = sendMessage(message);
      onMessageSuccessfullySent();
      return processQueue;
    } catch (LogWriteException e) {
      return onLogWriteException(message, e);
    }
  }

  /**
   * Forward message to the underlying log. Messages should only be sent by
   * the queue processing thread.
   * 
   * @param message {@link ILogMessage} to forward.
   * @return true if the queue should move to the next event, returns false if the queue should be
   *         stopped.
   * @throws LogWriteException.
   */
  protected boolean sendMessage(ILogMessage message) throws LogWriteException {
    // notifyHandled comes after forward, so a waiting thread is released only once the handler has
    // processed the message. If forward throws, it is not notified here.
    assert message != null;
    // Forward message to underlying log and notify the thread waiting for the result
    message.forward(handler);
    message.notifyHandled();
    // Stop after a close message
    return message.getType() != 17;
  }

  /** Update when a message is successfully sent. */
  protected void onMessageSuccessfullySent() {
    // Nothing to do here. It's up to derivates to see if they need to do something here.
  }

  /**
   * Handle {@link LogWriteException} during {@link #safeSendMessage(ILogMessage)}.
   *
   * @param message during processing of which the {@link LogWriteException} was caught.
   * @param e {@link LogWriteException} that was caught.
   * @return false since the method is supposed to terminate the queue processing.
   */
  protected boolean onLogWriteException(ILogMessage message, LogWriteException e) {
    // Stored for producer threads, which read this volatile field in checkConsumerException() and
    // fail on their next handle or slow write.
    this.consumerException = e;
    logger.log(Level.SEVERE,
        "Log message queue processing encountered  a log write exception, queue processing stopped.", e);
    return false;
  }

  /**
   * Puts the message in the queue, blocks until offer is accepted
   */
  @Override
  protected void handle(ILogMessage msg) throws LogWriteException {
    try {
      checkConsumerException();

      // The 1 second timeout makes a producer blocked on a full queue recheck for consumer failure
      // each second, instead of waiting forever after the consumer has stopped.
      while (!queue.offer(msg, 1, TimeUnit.SECONDS)) {
        checkConsumerException();
        logger.log(Level.WARNING,
            "Log message queue is full, waiting to offer message.\n" + msg);
      }
    } catch (InterruptedException e) {
      // On interrupt the message is not queued; the interrupt flag is restored and an exception is thrown.
      logger.log(Level.WARNING,
          "Thread interrupted while offering log message.\n" + msg);
      Thread.currentThread().interrupt();
      throw new LogWriteException("Thread interrupted while offering log message.", e);
    }
  }

  @Override
  protected void onSlowWrite() throws LogWriteException {
    super.onSlowWrite();
    checkConsumerException();
  }

  /**
   * Throws an exception if the log queue stopped due to some exception encountered by
   * its consumer
   * @throws LogWriteException if the log's consumer failed
   */
  protected void checkConsumerException() throws LogWriteException {
    if (this.consumerException != null) {
      throw new LogWriteException("Log queue stopped due to exception encountered by its consumer.", this.consumerException);
    }
  }

  @Override
  public void syncTransactionLog() throws LogWriteException {

    // The flush message goes through the queue. With a FIFO queue such as the default, every
    // message queued before it has been forwarded once waitHandled returns, and only then is the
    // underlying log synced.
    final MessageFlushLog mfl = new MessageFlushLog();

    // Flush log
    handle(mfl);

    // Wait until event is handled (i.e., flushed) by underlying log
    waitHandled(mfl);

    // Sync output stream of underlying log
    this.handler.syncTransactionLog();

  };

}
