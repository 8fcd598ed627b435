/*
 * Checks that, with no config file at CONFIG_PATH, getHost throws a RuntimeException whose message
 * names that path and ends with EULA_STRING.
 */
package com.nortevik.spark.util

import java.io.File

import org.junit.Assert._
import org.junit.Test

class DatabricksConnectConfTest {
  @Test def gettersNeedTheAcceptedAgreement(): Unit = {
    assertFalse(new File(DatabricksConnectConf.CONFIG_PATH).exists())
    // Two calls show that the failure repeats and is not remembered after the first.
    for (_ <- 1 to 2) {
      val e = assertThrows(classOf[RuntimeException], () => DatabricksConnectConf.getHost)
      assertTrue(e.getMessage.startsWith(s"Config file ${DatabricksConnectConf.CONFIG_PATH} "))
      assertTrue(e.getMessage.endsWith(DatabricksConnectConf.EULA_STRING))
    }
  }
}
