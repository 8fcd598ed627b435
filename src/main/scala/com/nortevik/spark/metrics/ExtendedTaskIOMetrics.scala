package com.nortevik.spark.metrics

import scala.collection.JavaConverters._

import org.apache.hadoop.fs.FileSystem

/**
 * Measures reads into the task IO counters of [[DatabricksMetrics]]: the time each read takes,
 * and the bytes that Hadoop's FileSystem statistics count as read on this thread meanwhile.
 */
trait ExtendedTaskIOMetrics {

  private def threadBytesRead(): Long =
    FileSystem.getAllStatistics.asScala.map(_.getThreadStatistics.getBytesRead).sum

  /** Runs `read` and returns its result, adding its time and bytes to the counters. */
  def withTimeAndBytesReadMetric(read: => Int): Int = {
    val bytesBefore = threadBytesRead()
    val start = System.nanoTime()
    try {
      read
    } finally {
      DatabricksMetrics.METRIC_TASK_IO_READ_TIME_NANOS.inc(System.nanoTime() - start)
      DatabricksMetrics.METRIC_TASK_IO_BYTES_READ.inc(threadBytesRead() - bytesBefore)
    }
  }
}
