package com.nortevik.spark

import com.nortevik.spark.advice.UseDBIOCacheAdvice
import com.nortevik.spark.util.ExecutorTimeLoggingListener

import org.apache.spark.internal.config.SparkInternals._

/** Runs a small job on a local Spark with the usage logging listener, and prints some results. */
object Example {
  def main(args: Array[String]): Unit = LocalSpark.withSpark() { sc =>
    sc.addSparkListener(ExecutorTimeLoggingListener)
    val sums = sc.parallelize(1 to 100, 4).map(x => (x % 10, x)).reduceByKey(_ + _).collect()
    println(s"sums by last digit: ${sums.sorted.mkString(", ")}")
    println(s"${DatabricksSparkConf.UI_KILL_ENABLED.key}: " +
      sc.getConf.get(DatabricksSparkConf.UI_KILL_ENABLED))
    UseDBIOCacheAdvice.components.foreach(component => println(component.toMap))
  }
}
