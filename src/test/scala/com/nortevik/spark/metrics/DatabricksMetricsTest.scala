/*
 * Checks the DatabricksMetrics counters. summaryString lists, as "name: count" lines, the counters
 * whose name contains a substring, and resetForTesting zeroes them. FSInputStreamWithMetrics adds
 * the bytes and time of each read to the task IO counters. Each test resets first because the
 * counters live in a shared object.
 */
package com.nortevik.spark.metrics

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.metrics.DatabricksMetrics._

class DatabricksMetricsTest {
  @Test def summaryAndReset(): Unit = {
    resetForTesting()
    METRIC_PREEMPTION_NUM_CHECKS.inc(2)
    METRIC_PREEMPTION_NUM_POOLS_AUTO_EXPIRED.inc()
    // Counters never incremented still appear, with 0, and the last line has no trailing newline.
    assertEquals("preemption.numChecks: 2\npreemption.numPoolsAutoExpired: 1\n" +
      "preemption.numTasksPreempted: 0", summaryString("preemption.num"))
    assertEquals("", summaryString("no such metric"))
    resetForTesting()
    assertEquals("preemption.numChecks: 0", summaryString("numChecks"))
  }

  @Test def readsAreMeasured(): Unit = {
    val file = File.createTempFile("input", ".bin")
    val bytes = Array.tabulate[Byte](100)(_.toByte)
    Files.write(file.toPath, bytes)
    // The raw local file system with a buffer of 1 keeps any checksum or buffering layer from
    // reading ahead.
    val fs = FileSystem.getLocal(new Configuration()).getRawFileSystem
    resetForTesting()
    val in = new FSInputStreamWithMetrics(fs.open(new Path(file.getPath), 1))
    val read = new ByteArrayOutputStream()
    read.write(in.read())
    val buffer = new Array[Byte](10)
    read.write(buffer, 0, in.read(buffer))
    read.write(buffer, 2, in.read(buffer, 2, 5))
    // 1 + 10 + 5 bytes have been read, so the position is 16.
    assertEquals(16L, in.getPos)
    val rest = new Array[Byte](84)
    // The positioned read takes the remaining 84 bytes from offset 16.
    assertEquals(84, in.read(16L, rest, 0, 84))
    read.write(rest)
    in.seek(3)
    assertEquals(3L, in.getPos)
    in.close()
    assertArrayEquals(bytes, read.toByteArray)
    // All 100 bytes count exactly once across the single-byte, array and positioned reads, and the
    // seek adds nothing.
    assertEquals(100L, METRIC_TASK_IO_BYTES_READ.getCount)
    assertTrue(METRIC_TASK_IO_READ_TIME_NANOS.getCount > 0)
  }
}
