/*
 * Checks ExternalLogAggregator, which tails a log file on its own thread and hands on each
 * complete line. It keeps its offset in a bookmark file, so a new aggregator resumes where the
 * last one stopped. Each collect call starts a fresh aggregator on the same log and bookmark, and
 * waits for a count of lines. It then interrupts the aggregator, and the interrupt must end the
 * thread.
 */
package com.nortevik.spark.util

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardOpenOption}
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

class ExternalLogAggregatorTest {
  private val dir = Files.createTempDirectory("logs")
  private val log = dir.resolve("error_log")
  private val bookmark = dir.resolve("bookmark")

  private def append(path: Path, text: String): Unit = Files.write(path, text.getBytes(UTF_8),
    StandardOpenOption.CREATE, StandardOpenOption.APPEND)

  /** Runs an aggregator until `count` lines are handed on, `during` run once it has started. */
  private def collect(count: Int, wait: Duration = Duration.ofMillis(50))(during: => Unit) = {
    val lines = new ConcurrentLinkedQueue[String]()
    val thread = new Thread(new ExternalLogAggregator(
      log.toString, bookmark.toString, wait, 10, line => lines.add(line)))
    thread.start()
    during
    val deadline = System.currentTimeMillis() + 10000
    while (lines.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    thread.interrupt()
    thread.join(10000)
    assertFalse(thread.isAlive)
    lines.asScala.toSeq
  }

  @Test def handsOnNewLinesOnce(): Unit = {
    append(log, "one\ntwo\n" + "x" * 20 + "\npart")
    // The trailing "part" has no newline, so it is held back.
    assertEquals(Seq("one", "two", "x" * 10), collect(3)(()))
    // The new aggregator resumes from the bookmark and joins the held "part" with the appended
    // "ial".
    assertEquals(Seq("partial", "four"), collect(2)(append(log, "ial\nfour\n")))
    append(log, "five\n")
    // Lines already handed on are not repeated.
    assertEquals(Seq("five"), collect(1)(()))
  }

  @Test def truncatedAndLateLogs(): Unit = {
    // The log is missing when this aggregator starts; it must keep waiting and pick the file up
    // once it is created.
    assertEquals(Seq("late"), collect(1, Duration.ofMillis(200)) {
      Thread.sleep(300)
      append(log, "late\n")
    })
    // A bookmark past the end of the log, as after truncation, makes the aggregator read from the
    // start again.
    Files.write(bookmark, "1000".getBytes(UTF_8))
    assertEquals(Seq("late"), collect(1)(()))
    // Run on the test thread with a zero wait, it must return without handing on any line, since
    // everything has been read.
    new ExternalLogAggregator(log.toString, bookmark.toString, Duration.ZERO, 10, _ => fail()).run()
  }
}
