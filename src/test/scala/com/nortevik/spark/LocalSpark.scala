package com.nortevik.spark

import org.apache.spark.{SparkConf, SparkContext}

/** A local Spark bound to loopback, for the tests and the example. */
object LocalSpark {
  def conf(settings: (String, String)*): SparkConf = new SparkConf()
    .setMaster("local[2]")
    .setAppName("local")
    .set("spark.driver.host", "127.0.0.1")
    .set("spark.ui.enabled", "false")
    .setAll(settings)

  /** Runs `body` on a new SparkContext, and stops it. */
  def withSpark[A](settings: (String, String)*)(body: SparkContext => A): A = {
    val sc = new SparkContext(conf(settings: _*))
    try body(sc) finally sc.stop()
  }
}
