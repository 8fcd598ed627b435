/*
 * Checks that CommandContext builds its value from the tags and extra context of the DriverContext
 * given to setUniverseContextObject. The value is seen only on the thread that set it. Another
 * thread sees None, and setting None clears it.
 */
package com.nortevik.spark.util

import org.junit.Assert._
import org.junit.Test

import com.nortevik.backend.daemon.driver.DriverContext
import com.nortevik.spark.util.CommandContext.UniverseCommandContext

class CommandContextTest {
  @Test def contextOfThisThread(): Unit = {
    val driverContext = new DriverContext(Map("user" -> "alice"), Map("notebook" -> "n1"))
    CommandContext.setUniverseContextObject(Some(UniverseCommandContext(driverContext)))
    assertEquals(Some(CommandContext(Map("user" -> "alice"), Map("notebook" -> "n1"))),
      CommandContext.getContextObject)
    // Some(null) as the start value tells a thread that never assigned apart from one that read
    // None.
    var elsewhere: Option[CommandContext] = Some(null)
    val thread = new Thread(() => elsewhere = CommandContext.getContextObject)
    thread.start()
    thread.join()
    assertEquals(None, elsewhere)
    CommandContext.setUniverseContextObject(None)
    assertEquals(None, CommandContext.getContextObject)
  }
}
