package com.nortevik.spark.util

import org.apache.spark.internal.Logging
import org.apache.spark.internal.config.SparkInternals.Utils
import org.apache.spark.{NarrowDependency, ShuffleDependency, SparkException}
import org.apache.spark.rdd.RDD

object QueryWatchdog extends Logging {
  def checkNumTasks(sqlConfClass: Option[Class[_]], rdd: RDD[_], partitions: Seq[Int]): Unit = {

    if (sqlConfClass.isDefined) {
      try {
        Utils.classForName("com.nortevik.sql.DatabricksSQLConf$Watchdog$")

        val watchdogEnabled = SQLConfUtils.getConf(sqlConfClass, "spark.databricks.queryWatchdog.enabled").toBoolean
        if (watchdogEnabled) {
          val maxQueryTasks =
            SQLConfUtils.getConf(sqlConfClass, "spark.databricks.queryWatchdog.maxQueryTasks").toInt
          checkTooManyTasks(maxQueryTasks, partitions.length)
          // Walks the parent stages recursively, checking each one against the same limit.
          checkNumTasksOfParentStages(maxQueryTasks, rdd, partitions)
        }
      } catch {
        // Missing watchdog configs or their class skip the check with a warning instead of
        // failing the job.
        case _: NoSuchElementException | _: ClassNotFoundException =>
          logWarning("Failed to get the query watchdog configs from SQLConf, skip check for " +
            "the number of partitions the rdd may create.")
      }
    }
  }

  private def checkNumTasksOfParentStages(maxQueryTasks: Int,
                                          rdd: RDD[_],
                                          partitions: Seq[Int]): Unit = {
    // No requested partitions means nothing further up this branch runs.
    if (partitions.isEmpty) return

    for (dependency <- rdd.dependencies) {
      dependency match {
        case shuffleDep: ShuffleDependency[_, _, _] =>
          // A shuffle parent runs as its own stage over all its partitions, whichever child
          // partitions were asked for, so its full count is checked.
          val numTasks = shuffleDep.rdd.getNumPartitions
          checkTooManyTasks(maxQueryTasks, numTasks)
          // dep.rdd is guaranteed to be executed in a stage directly preceding the current one
          // thus checking its number of partitions it akin to running checkNumTasksOfParentStages
          // on rdd.
          checkNumTasksOfParentStages(maxQueryTasks, shuffleDep.rdd, shuffleDep.rdd.partitions.indices)
        case dep: NarrowDependency[_] =>
          // Narrow parents share the current stage, so no count is checked here; only the parent
          // partitions the requested ones read are followed, and duplicates are kept.
          val dependentPartitions = partitions.flatMap(p => dep.getParents(p))
          checkNumTasksOfParentStages(maxQueryTasks, dep.rdd, dependentPartitions)
      }
    }
  }

  private def checkTooManyTasks(maxQueryTasks: Int, numTasks: Int): Unit = {
    // A limit of zero or below disables the check, and a count equal to the limit is allowed.
    if (maxQueryTasks > 0 && numTasks > maxQueryTasks) {
      val errorMsg = s"The query is not executed because it tries to launch " +
        s"""$numTasks tasks in a single stage, """ +
        s"while the maximum allowed tasks one query can launch is " +
        s"""$maxQueryTasks; """ +
        s"this limit can be modified with configuration parameter " +
        s""""spark.databricks.queryWatchdog.maxQueryTasks"."""
      throw new SparkException(errorMsg)
    }
  }
}
