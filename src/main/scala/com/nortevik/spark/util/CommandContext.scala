/*
 * Reads and writes a per-thread command context held by a driver-side singleton that is reached
 * only through reflection, and converts it into a CommandContext of two string maps.
 * getContextThreadLocal finds the ThreadLocal, the universe get and set methods move the raw
 * object in and out of it, and getContextObject reads its tags and extraContext fields.
 */
package com.nortevik.spark.util

import java.lang.reflect.InvocationTargetException

import org.apache.spark.internal.Logging
import org.apache.spark.internal.config.SparkInternals.Utils

case class CommandContext(
  attributionContext: Map[String, String],
  extraContext: Map[String, String])

object CommandContext extends Logging {

  private val testThreadLocal = new ThreadLocal[Any]

  case class UniverseCommandContext(underlying: Any)

  private def getContextField[A](context: Any, fieldName: String): A = {
    val contextFieldMethod = context.getClass.getDeclaredMethod(fieldName)
    contextFieldMethod.invoke(context).asInstanceOf[A]
  }

  /** Get the thread local for the command context through reflection. */
  private def getContextThreadLocal: Option[ThreadLocal[Any]] = {
    try {
      val clazz = Utils.classForName(
        "com.nortevik.backend.daemon.driver.DriverLocal$")
      // MODULE$ is the static field holding the Scala object's single instance, so get is passed
      // null.
      val driverLocalSingleton = clazz.getField("MODULE$").get(null)
      val driverLocalClass = driverLocalSingleton.getClass
      val contextMethod = driverLocalClass.getDeclaredMethod(
        "commandContext")
      Option(contextMethod.invoke(driverLocalSingleton).asInstanceOf[ThreadLocal[Any]])
    } catch {
      case e @ (_: InvocationTargetException | _: ClassNotFoundException) =>
        logDebug("Failed to get the command context thread local through reflection", e)
        None
    }
  }.orElse {
    if (Utils.isTesting) {
      Some(testThreadLocal)
    } else {
      None
    }
  }

  def getUniverseContextObject: Option[UniverseCommandContext] = {
    // An unset slot returns null, which Option turns into None.
    getContextThreadLocal.flatMap(tl => Option(tl.get()).map(UniverseCommandContext))
  }

  def setUniverseContextObject(context: Option[UniverseCommandContext]): Unit = {
    getContextThreadLocal.foreach { tl =>
      context match {
        case Some(UniverseCommandContext(underlying)) =>
          tl.set(underlying)
        // Storing null clears the slot, so a later get yields None.
        case None => tl.set(null)
      }
    }
  }

  def getContextObject: Option[CommandContext] = {
    /* Get context through reflection */
    getUniverseContextObject.map(_.underlying)
      .map { ctxt =>
        CommandContext(getContextField[Map[String, String]](ctxt, "tags"),
          getContextField[Map[String, String]](ctxt, "extraContext"))
      }
  }
}
