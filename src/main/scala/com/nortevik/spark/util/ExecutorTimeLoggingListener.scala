/*
 * Turns Spark job start, stage submission, stage completion and job end callbacks into usage
 * events with compact JSON payloads. Each handler calls the parent method, builds a json4s object
 * and passes it to recordSparkEvent, which adds the listener UUID and records it with no tags.
 */
package com.nortevik.spark.util

import java.util.UUID

import org.apache.spark.internal.config.SparkInternals
import org.apache.spark.scheduler._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._
import org.json4s._

/**
 * Spark Listener class used to log task executor time.
 */
object ExecutorTimeLoggingListener extends SparkListener with UsageLogging {

  /**
   * Generated once when the object initialises, so every event from this listener carries the same
   * value.
   */
  private[util] val listenerUuid = UUID.randomUUID().toString

  private def recordSparkEvent(
      event: MetricDefinition,
      info: JObject): Unit = {
    // The UUID is merged into the caller's object before rendering, so {"stageId":3} becomes
    // {"stageId":3,"listenerUuid":"<uuid>"}.
    recordEvent(event, Map.empty[TagDefinition, String], compact(render(info ~ ("listenerUuid" -> listenerUuid))))
  }

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    super.onJobStart(jobStart)
    // Jobs started outside any job group lack this property, so the fixed fallback text is logged
    // instead.
    val jobGroupId = jobStart.properties.getProperty(SparkInternals.SPARK_JOB_GROUP_ID, "JobStartPropertyNotAvailable")
    recordSparkEvent(MetricDefinitions.EVENT_SPARK_JOB_START,
      ("time" -> jobStart.time ) ~
        ("jobGroupId" -> jobGroupId) ~
        ("jobId" -> jobStart.jobId) ~
        ("stageIds" -> jobStart.stageIds)
    )
  }

  override def onStageSubmitted(stageSubmitted: SparkListenerStageSubmitted): Unit = {
    super.onStageSubmitted(stageSubmitted)
    recordSparkEvent(MetricDefinitions.EVENT_SPARK_STAGE_SUBMITTED,
      ("stageId" -> stageSubmitted.stageInfo.stageId))
  }

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    super.onStageCompleted(stageCompleted)
    recordSparkEvent(MetricDefinitions.EVENT_SPARK_STAGE_COMPLETED,
      ("completionTime" -> stageCompleted.stageInfo.completionTime) ~
        ("stageId" -> stageCompleted.stageInfo.stageId) ~
        ("executorRunTime" -> stageCompleted.stageInfo.taskMetrics.executorRunTime)
    )
  }

  override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = {
    super.onJobEnd(jobEnd)
    recordSparkEvent(MetricDefinitions.EVENT_SPARK_JOB_END,
      ("time" -> jobEnd.time) ~
        ("jobId" -> jobEnd.jobId) ~
        ("jobResult" -> jobEnd.jobResult.toString)
    )
  }
}
