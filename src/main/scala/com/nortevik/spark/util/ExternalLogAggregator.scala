package com.nortevik.spark.util

import java.time.Duration

import org.apache.spark.internal.Logging

object FuseLogAggregator extends Logging {
  private val BOOKMARK_LOCATION = "/databricks/data/logs/fuse_error_log_bookmark"
  private val ERROR_LOG_LOCATION = "/databricks/data/logs/fuse_error_log"
  private val MAX_LINE_LENGTH = 4096

  def startInBackground(fetchRetryWaitSecs: Int): Unit = {
    val collectorThread = new Thread(new ExternalLogAggregator(
      ERROR_LOG_LOCATION, BOOKMARK_LOCATION,
      Duration.ofSeconds(fetchRetryWaitSecs),
      MAX_LINE_LENGTH, line => logError(line)))
      // Daemon, so this collector thread never keeps the JVM from exiting once all non-daemon
      // threads finish.
      collectorThread.setDaemon(true)
      collectorThread.start()
  }
}
