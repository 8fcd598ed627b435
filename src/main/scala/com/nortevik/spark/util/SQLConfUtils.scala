package com.nortevik.spark.util

import java.lang.reflect.InvocationTargetException

/** Reads Spark SQL configuration where Spark SQL is not linked, through the SQLConf class. */
object SQLConfUtils {
  /**
   * The value of `key` in the active SQLConf, given its class. A key that is neither set nor
   * registered throws NoSuchElementException.
   */
  def getConf(sqlConfClass: Option[Class[_]], key: String): String = {
    val confClass = sqlConfClass.get
    try {
      val conf = confClass.getMethod("get").invoke(null)
      val getConfString = confClass.getMethod("getConfString", classOf[String])
      getConfString.invoke(conf, key).asInstanceOf[String]
    } catch {
      case e: InvocationTargetException => throw e.getCause
    }
  }
}
