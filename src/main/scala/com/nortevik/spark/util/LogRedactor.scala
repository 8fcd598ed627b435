package com.nortevik.spark.util

import com.nortevik.spark.DatabricksSparkConf
import org.apache.spark.{SparkConf, SparkEnv}
import org.apache.spark.internal.Logging
import org.apache.spark.internal.config.SparkInternals._

import scala.util.control.NonFatal

/** Redacts sensitive data from a text; the class that DATABRICKS_REDACTOR_CLASS names. */
trait Redactor {
  def redact(text: String): String
}

/** Redacts nothing. */
object NoOpRedactor extends Redactor {
  override def redact(text: String): String = text
}

/**
 * Stands in while the configured redactor can't be made. It fails closed: the whole text is
 * replaced by one marker that names the failure's class, so nothing is logged unredacted.
 */
class FallbackRedactor(e: Throwable) extends Redactor {
  override def redact(text: String): String =
    s"[REDACTED: the log redactor failed with ${e.getClass.getName}]"
}

object DatabricksSparkLogRedactor extends Redactor with Logging {

  /**
   * Returns the redactor named by [[DatabricksSparkConf.DATABRICKS_REDACTOR_CLASS]], a
   * [[FallbackRedactor]] if that class cannot be instantiated, or [[NoOpRedactor]] if none is set.
   */
  def getRedactor(conf: SparkConf): Redactor = {
    conf.get(DatabricksSparkConf.DATABRICKS_REDACTOR_CLASS).map { className =>
      try {
        Utils
          .classForName(className)
          .getDeclaredConstructor()
          .newInstance()
          .asInstanceOf[Redactor]
      } catch {
        // NonFatal covers a missing class, a missing no-arg constructor and a failed cast to
        // Redactor; fatal errors such as OutOfMemoryError still propagate.
        case NonFatal(e) =>
          logError(s"Log Redactor class name ($className) could not be instantiated", e)
          new FallbackRedactor(e)
      }
    }.getOrElse(NoOpRedactor) // If there is no class set, nothing is redacted
  }

  /** Uses the log redactor of the current [[SparkEnv]] to redact the input text. */
  override def redact(text: String): String = {
    val sparkEnv = SparkEnv.get
    // With no SparkEnv, for example before one is created, this throws instead of returning the
    // text unredacted.
    if (sparkEnv == null) {
      throw new Exception("Unable to get a log redactor from SparkEnv = null")
    }
    sparkEnv.logRedactor.redact(text)
  }
}
