/*
 * Checks that DatabricksSparkConf entries read from a SparkConf give their defaults, parse time
 * strings, and chain their Boolean fallbacks. Four related entries are read again after each
 * change, showing which ones follow others until set explicitly.
 */
package com.nortevik.spark

import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.DatabricksSparkConf._
import com.nortevik.spark.DatabricksSparkConf.PythonSecurity._

import org.apache.spark.SparkConf
import org.apache.spark.internal.config.SparkInternals._

class DatabricksSparkConfTest {
  @Test def entriesReadFromASparkConf(): Unit = {
    // SparkConf(false) loads no spark.* system properties, so every entry starts at its default.
    val conf = new SparkConf(false)
    assertEquals(2L * 1024 * 1024, conf.get(UKNOWN_EVENT_LOG_RECORD_SIZE))
    assertEquals(None, conf.get(DATABRICKS_REDACTOR_CLASS))
    assertEquals(10L, conf.get(DATABRICKS_TASK_REORDER_PARENT_STAGE_DURATION))
    // The entry reads in seconds: "2min" becomes 120, while the unset default is 10.
    conf.set(DATABRICKS_TASK_REORDER_PARENT_STAGE_DURATION.key, "2min")
    assertEquals(120L, conf.get(DATABRICKS_TASK_REORDER_PARENT_STAGE_DURATION))

    val chain =
      Seq(ENABLE_IPTABLES, ENABLE_PROCESS_ISOLATION, UI_KILL_ENABLED, UI_LOG_VIEWING_ENABLED)
    def read() = chain.map(entry => conf.get(entry))
    assertEquals(Seq(false, false, true, true), read())
    // Only ENABLE_DF_ACLS is set, yet all four entries flip.
    conf.set(ENABLE_DF_ACLS.key, "true")
    assertEquals(Seq(true, true, false, false), read())
    // ENABLE_IPTABLES turns false along with the explicit ENABLE_PROCESS_ISOLATION, and
    // UI_LOG_VIEWING_ENABLED stays false despite the explicit UI_KILL_ENABLED.
    conf.set(ENABLE_PROCESS_ISOLATION.key, "false").set(UI_KILL_ENABLED.key, "true")
    assertEquals(Seq(false, false, true, false), read())
  }
}
