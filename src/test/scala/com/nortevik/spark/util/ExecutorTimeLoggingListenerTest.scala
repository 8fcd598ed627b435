/*
 * Checks that ExecutorTimeLoggingListener logs a usage record for each job start, stage
 * submission, stage completion and job end. Each record is a "metric=... tags=Map() blob=..." line
 * with a JSON blob. A log4j appender on the listener's logger captures the lines. One job runs
 * inside a job group and one outside, and the test waits for both job ends because listener events
 * arrive on another thread.
 */
package com.nortevik.spark.util

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import org.apache.log4j.{AppenderSkeleton, Level, Logger}
import org.apache.log4j.spi.LoggingEvent
import org.json4s._
import org.json4s.jackson.JsonMethods._
import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.LocalSpark

class ExecutorTimeLoggingListenerTest {
  private implicit val formats: Formats = DefaultFormats
  /**
   * Matches the line that UsageLogging.recordEvent writes with no tags, capturing the metric name
   * and the JSON blob.
   */
  private val Record = "metric=(\\w+) tags=Map\\(\\) blob=(.*)".r

  @Test def recordsJobsAndStages(): Unit = LocalSpark.withSpark() { sc =>
    // A concurrent queue, since the appender adds from the listener's thread while the test thread
    // reads.
    val lines = new ConcurrentLinkedQueue[String]()
    val logger = Logger.getLogger("com.nortevik.spark.util.ExecutorTimeLoggingListener")
    logger.setLevel(Level.INFO)
    logger.addAppender(new AppenderSkeleton {
      override def append(event: LoggingEvent): Unit = lines.add(event.getRenderedMessage)
      override def close(): Unit = {}
      override def requiresLayout(): Boolean = false
    })
    sc.addSparkListener(ExecutorTimeLoggingListener)
    sc.setJobGroup("group-1", "a grouped job")
    sc.parallelize(1 to 10, 2).map(x => (x % 3, x)).reduceByKey(_ + _).collect()
    sc.clearJobGroup()
    sc.parallelize(1 to 2).count()

    def records = lines.asScala.toSeq.collect { case Record(m, blob) => m -> parse(blob) }
    val deadline = System.currentTimeMillis() + 10000
    // Polls for up to 10 seconds for two sparkJobEnd records; the asserts below fail if they never
    // arrive.
    while (records.count(_._1 == "sparkJobEnd") < 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
    }
    def of(metric: String) = records.filter(_._1 == metric).map(_._2)
    // Starts are logged in submission order, so the first is the grouped job.
    val Seq(grouped, ungrouped) = of("sparkJobStart")
    assertEquals("group-1", (grouped \ "jobGroupId").extract[String])
    // A job with no group records the placeholder JobStartPropertyNotAvailable.
    assertEquals("JobStartPropertyNotAvailable", (ungrouped \ "jobGroupId").extract[String])
    val stageIds = (grouped \ "stageIds").extract[Seq[Int]]
    // reduceByKey gives the grouped job two stages: a map stage and a result stage.
    assertEquals(2, stageIds.size)
    for (stageId <- stageIds) {
      assertTrue(of("sparkStageSubmitted").exists(r => (r \ "stageId").extract[Int] == stageId))
      assertTrue(of("sparkStageCompleted").exists(r => (r \ "stageId").extract[Int] == stageId &&
        (r \ "executorRunTime").extractOpt[Long].isDefined))
    }
    assertEquals(Seq("JobSucceeded", "JobSucceeded"), of("sparkJobEnd").map(r =>
      (r \ "jobResult").extract[String]))
    // Every record carries one listenerUuid, the listener's own.
    assertEquals(Seq(ExecutorTimeLoggingListener.listenerUuid),
      records.map(r => (r._2 \ "listenerUuid").extract[String]).distinct)
  }
}
