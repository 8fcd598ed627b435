package com.nortevik.sql

import org.apache.spark.sql.internal.SQLConf

/**
 * Databricks-specific Spark SQL configuration options, registered with SQLConf when their object
 * is first used.
 */
object DatabricksSQLConf {

  object Watchdog {
    val ENABLED =
      SQLConf.buildConf("spark.databricks.queryWatchdog.enabled")
        .doc("If true, queries that would launch too many tasks in a single stage are refused.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Zero or below sets no limit.
     */
    val MAX_QUERY_TASKS =
      SQLConf.buildConf("spark.databricks.queryWatchdog.maxQueryTasks")
        .doc("The maximum number of tasks that one stage of a query may launch.")
        .intConf
        .createWithDefault(-1)
  }
}
