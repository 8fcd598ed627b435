/*
 * Publishes counters through a Spark metrics Source named "Databricks", all kept in one Codahale
 * MetricRegistry held by this singleton. The counters cover directory commits, preemption and task
 * IO, and callers update the public vals directly. resetForTesting zeroes every counter, and
 * summaryString formats a filtered, sorted text report of them.
 */
package com.nortevik.spark.metrics

import scala.collection.JavaConverters._

import com.codahale.metrics.MetricRegistry

import org.apache.spark.internal.config.SparkInternals.Source

object DatabricksMetrics extends Source {
  override val sourceName = "Databricks"
  override val metricRegistry = new MetricRegistry()

  /**
   * Prefixes the name with "directoryCommit.", so "vacuumCount" becomes
   * "directoryCommit.vacuumCount". registry.counter returns the already registered counter when
   * the name exists.
   */
  private def dirCommitCtr(name: String) = {
    metricRegistry.counter(MetricRegistry.name(s"directoryCommit.$name"))
  }
  val METRIC_DIRECTORY_COMMIT_AUTO_VACUUM_COUNT = dirCommitCtr("autoVacuumCount")
  val METRIC_DIRECTORY_COMMIT_DELETED_FILES_FILTERED = dirCommitCtr("deletedFilesFiltered")
  val METRIC_DIRECTORY_COMMIT_FILTER_LISTING_COUNT = dirCommitCtr("filterListingCount")
  val METRIC_DIRECTORY_COMMIT_JOB_COMMIT_COMPLETED = dirCommitCtr("jobCommitCompleted")
  val METRIC_DIRECTORY_COMMIT_MARKERS_READ = dirCommitCtr("markersRead")
  val METRIC_DIRECTORY_COMMIT_MARKER_READ_ERRORS = dirCommitCtr("markerReadErrors")
  val METRIC_DIRECTORY_COMMIT_REPEATED_LIST_REQUEST_COUNT = dirCommitCtr("repeatedListCount")
  val METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_COUNT = dirCommitCtr("markerRefreshCount")
  val METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_ERRORS = dirCommitCtr("markerRefreshErrors")
  val METRIC_DIRECTORY_COMMIT_UNCOMMITTED_FILES_FILTERED =
    dirCommitCtr("uncommittedFilesFiltered")
  val METRIC_DIRECTORY_COMMIT_UNTRACKED_FILES_FOUND = dirCommitCtr("untrackedFilesFound")
  val METRIC_DIRECTORY_COMMIT_VACUUM_COUNT = dirCommitCtr("vacuumCount")
  val METRIC_DIRECTORY_COMMIT_VACUUM_ERRORS = dirCommitCtr("vacuumErrors")

  /**
   * Preemption counters share the "preemption." prefix, which lets summaryString("preemption")
   * select all six of them.
   */
  val METRIC_PREEMPTION_NUM_TASKS_PREEMPTED = metricRegistry.counter(
    MetricRegistry.name("preemption.numTasksPreempted"))
  val METRIC_PREEMPTION_TASK_TIME_WASTED_MILLIS = metricRegistry.counter(
    MetricRegistry.name("preemption.taskTimeWastedMillis"))
  val METRIC_PREEMPTION_NUM_CHECKS = metricRegistry.counter(
    MetricRegistry.name("preemption.numChecks"))
  val METRIC_PREEMPTION_POOL_STARVATION_MILLIS = metricRegistry.counter(
    MetricRegistry.name("preemption.poolStarvationMillis"))
  val METRIC_PREEMPTION_SCHEDULER_OVERHEAD_NANOS = metricRegistry.counter(
    MetricRegistry.name("preemption.schedulerOverheadNanos"))
  val METRIC_PREEMPTION_NUM_POOLS_AUTO_EXPIRED = metricRegistry.counter(
    MetricRegistry.name("preemption.numPoolsAutoExpired"))

  val METRIC_TASK_IO_READ_TIME_NANOS = metricRegistry.counter(
    MetricRegistry.name("taskIO.readTimeNanos"))
  val METRIC_TASK_IO_BYTES_READ = metricRegistry.counter(
    MetricRegistry.name("taskIO.bytesRead"))

  /**
   * Counters have no reset, so each one is decremented by its own current count: a count of 7
   * becomes dec(7), leaving 0. The match covers Counter, which is the only metric type this object
   * registers.
   */
  def resetForTesting(): Unit = {
    metricRegistry.getMetrics.asScala.map({ case (name, metric) =>
      metric match {
        case c: com.codahale.metrics.Counter =>
          c.dec(c.getCount)
      }
    })
  }

  /**
   * Keeps metrics whose full name contains the given substring and renders each as "name: count".
   * Each line starts with the name, so sorting the lines orders them by name before they are
   * joined with newlines.
   */
  def summaryString(metricNameMatch: String): String = {
    metricRegistry.getMetrics.asScala.filter(_._1.contains(metricNameMatch)).map({ case (name, metric) =>
      metric match {
        case c: com.codahale.metrics.Counter =>
          s"$name: ${c.getCount}"
      }
    }).toSeq.sorted.mkString("\n")
  }
}
