/*
 * Stand-in for the driver daemon's DriverLocal, which can't be had: it holds the context of the
 * command that runs on each thread of the driver.
 */
package com.nortevik.backend.daemon.driver

/** The context of a command that the driver runs. */
class DriverContext(val tags: Map[String, String], val extraContext: Map[String, String])

object DriverLocal {
  /** The context of the command running on this thread. */
  val commandContext = new ThreadLocal[DriverContext]
}
