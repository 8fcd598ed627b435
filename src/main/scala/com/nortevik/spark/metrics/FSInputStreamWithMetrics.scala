/*
 * Wraps an FSDataInputStream so that it can be passed where Hadoop expects an FSInputStream. Every
 * read overload forwards to the wrapped stream inside withTimeAndBytesReadMetric, while getPos,
 * seek and seekToNewSource forward directly without that wrapper.
 */
package com.nortevik.spark.metrics

import java.nio.ByteBuffer

import org.apache.hadoop.fs.{ByteBufferReadable, FSDataInputStream, FSInputStream}
import org.apache.spark.internal.Logging

class FSInputStreamWithMetrics(val is: FSDataInputStream)
  extends FSInputStream
    with ByteBufferReadable
    with Logging
    with ExtendedTaskIOMetrics {

  override def getPos(): Long = is.getPos()

  /**
   * The ByteBuffer overload comes from ByteBufferReadable and is also wrapped, so buffer reads go
   * through the same metric path as array reads.
   */
  override def read(byteBuffer: ByteBuffer): Int = {
    withTimeAndBytesReadMetric {
      is.read(byteBuffer)
    }
  }

  override def read(): Int = {
    withTimeAndBytesReadMetric {
      is.read()
    }
  }
  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    withTimeAndBytesReadMetric {
      is.read(b, off, len)
    }
  }
  override def read(position: Long, buffer: Array[Byte], offset: Int, length: Int): Int = {
    withTimeAndBytesReadMetric {
      is.read(position, buffer, offset, length)
    }
  }
  override def read(b: Array[Byte]): Int = {
    withTimeAndBytesReadMetric {
      is.read(b)
    }
  }

  override def seek(l: Long): Unit = is.seek(l)

  override def seekToNewSource(l: Long): Boolean = is.seekToNewSource(l)

  /**
   * Closes the wrapped stream before running the inherited close.
   */
  override def close(): Unit = {
    is.close()
    // Close parent class
    super.close()
  }
}
