package com.nortevik.spark.util

import org.apache.spark.internal.Logging

/** A named kind of usage record. */
case class MetricDefinition(name: String)

/** A named tag of a usage record. */
case class TagDefinition(name: String)

object MetricDefinitions {
  val EVENT_SPARK_JOB_START = MetricDefinition("sparkJobStart")
  val EVENT_SPARK_STAGE_SUBMITTED = MetricDefinition("sparkStageSubmitted")
  val EVENT_SPARK_STAGE_COMPLETED = MetricDefinition("sparkStageCompleted")
  val EVENT_SPARK_JOB_END = MetricDefinition("sparkJobEnd")
}

/** Records usage events, each as one line of the log. */
trait UsageLogging extends Logging {
  def recordEvent(metric: MetricDefinition, tags: Map[TagDefinition, String], blob: String): Unit =
    logInfo(s"metric=${metric.name} tags=${tags.map { case (t, v) => t.name -> v }} blob=$blob")
}
