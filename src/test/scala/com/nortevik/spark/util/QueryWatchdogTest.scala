/*
 * Checks QueryWatchdog.checkNumTasks, which throws a SparkException for a stage that would launch
 * more tasks than maxQueryTasks while the watchdog is enabled. SQL config is read through the
 * SQLConf class passed in. Passing None, hiding the com.nortevik.sql classes, or unsetting the
 * enabled key each lets the check pass.
 */
package com.nortevik.spark.util

import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.LocalSpark

import org.apache.spark.SparkException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SQLConf

class QueryWatchdogTest {
  private val sqlConf = Some(classOf[SQLConf])

  @Test def refusesAStagePastTheLimit(): Unit = {
    val spark = SparkSession.builder().config(LocalSpark.conf(
      "spark.databricks.queryWatchdog.enabled" -> "true",
      "spark.databricks.queryWatchdog.maxQueryTasks" -> "10")).getOrCreate()
    try {
      val sc = spark.sparkContext
      // The 50 input partitions make a 50-task map stage ahead of the 2 result partitions, past
      // the limit of 10.
      val wide = sc.parallelize(1 to 100, 50).map(x => (x, 1)).reduceByKey(_ + _, 2)
      val e = assertThrows(classOf[SparkException],
        () => QueryWatchdog.checkNumTasks(sqlConf, wide, 0 until 2))
      assertTrue(e.getMessage.contains("tries to launch 50 tasks in a single stage"))

      val atLimit = sc.parallelize(1 to 100, 10).map(x => (x, 1)).reduceByKey(_ + _, 10)
      // Ten tasks equals the limit and is allowed.
      QueryWatchdog.checkNumTasks(sqlConf, atLimit, 0 until 10)
      val union = wide.union(sc.parallelize(Seq((0, 0)), 1))
      // Partition 2 of the union comes from the one-partition side, while partition 0 depends on
      // the 50-task shuffle.
      QueryWatchdog.checkNumTasks(sqlConf, union, Seq(2))
      assertThrows(classOf[SparkException],
        () => QueryWatchdog.checkNumTasks(sqlConf, union, Seq(0)))
      QueryWatchdog.checkNumTasks(None, wide, 0 until 2)

      val thread = Thread.currentThread
      val loader = thread.getContextClassLoader
      // This loader cannot find the com.nortevik.sql classes, and the check must then pass instead
      // of failing.
      thread.setContextClassLoader(new ClassLoader(loader) {
        override def loadClass(name: String, resolve: Boolean): Class[_] =
          if (name.startsWith("com.nortevik.sql.")) throw new ClassNotFoundException(name)
          else super.loadClass(name, resolve)
      })
      try QueryWatchdog.checkNumTasks(sqlConf, wide, 0 until 2)
      finally thread.setContextClassLoader(loader)

      // Once unset, the enabled key falls back to its default of false.
      spark.conf.unset("spark.databricks.queryWatchdog.enabled")
      QueryWatchdog.checkNumTasks(sqlConf, wide, 0 until 2)
    } finally {
      spark.stop()
    }
  }
}
