package com.nortevik.spark.util

import java.io.{BufferedInputStream, ByteArrayOutputStream}
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.time.Duration

import scala.util.control.NonFatal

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

/**
 * Hands each new line of the log at `logPath` to `handler`, cut to `maxLineLength` characters.
 * The bookmark file keeps the byte offset in the log up to which lines were handed on. While the
 * log keeps changing, it is read again at once; after a round that found nothing new or failed,
 * `retryWait` passes first, and a zero `retryWait` turns collection off. Runs until interrupted.
 */
class ExternalLogAggregator(
    logPath: String,
    bookmarkPath: String,
    retryWait: Duration,
    maxLineLength: Int,
    handler: String => Unit) extends Runnable with Logging {

  /** The bookmarked offset: 0 when it is missing, unreadable or past the log's end. */
  private def readBookmark(logLength: Long): Long = {
    val offset = try {
      new String(Files.readAllBytes(Paths.get(bookmarkPath)), UTF_8).trim.toLong
    } catch {
      case NonFatal(_) => 0L
    }
    if (offset > logLength) 0L else offset
  }

  /** Hands on the complete lines past the bookmark; returns whether there were any. */
  private def collect(): Boolean = {
    val log = Paths.get(logPath)
    val start = readBookmark(Files.size(log))
    val in =
      new BufferedInputStream(Channels.newInputStream(Files.newByteChannel(log).position(start)))
    var end = start
    try {
      val line = new ByteArrayOutputStream()
      var read = start
      var b = in.read()
      while (b != -1) {
        read += 1
        if (b == '\n') {
          handler(new String(line.toByteArray, UTF_8).take(maxLineLength))
          line.reset()
          end = read
        } else {
          line.write(b)
        }
        b = in.read()
      }
    } finally {
      in.close()
    }
    if (end > start) {
      Files.write(Paths.get(bookmarkPath), end.toString.getBytes(UTF_8))
    }
    end > start
  }

  override def run(): Unit = {
    if (retryWait.isZero) return
    try {
      while (!Thread.currentThread().isInterrupted) {
        val changed = try collect() catch {
          case NonFatal(e) =>
            logWarning(s"Failed to collect the log at $logPath", e)
            false
        }
        if (!changed) Thread.sleep(retryWait.toMillis)
      }
    } catch {
      case _: InterruptedException =>
    }
  }
}
