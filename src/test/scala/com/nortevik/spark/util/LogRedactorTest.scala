/*
 * Checks DatabricksSparkLogRedactor. redact goes through the redactor that
 * DATABRICKS_REDACTOR_CLASS names in the running SparkEnv. getRedactor gives NoOpRedactor when the
 * key is unset, an instance of the named class when it loads, and a FallbackRedactor when it
 * cannot load.
 */
package com.nortevik.spark.util

import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.DatabricksSparkConf.DATABRICKS_REDACTOR_CLASS
import com.nortevik.spark.LocalSpark

import org.apache.spark.SparkConf

/** A Redactor as a caller configures one. */
class SecretWordRedactor extends Redactor {
  /**
   * Replaces every "secret", so the output shows whether redaction ran.
   */
  override def redact(text: String): String = text.replace("secret", "REDACTED")
}

class LogRedactorTest {
  @Test def redactsThroughTheConfiguredRedactor(): Unit = {
    LocalSpark.withSpark(DATABRICKS_REDACTOR_CLASS.key -> classOf[SecretWordRedactor].getName) {
      _ => assertEquals("a REDACTED b", DatabricksSparkLogRedactor.redact("a secret b"))
    }
    // After the context stops there is no SparkEnv, and redact throws instead of passing the text
    // through.
    val e = assertThrows(classOf[Exception], () => DatabricksSparkLogRedactor.redact("a secret"))
    assertTrue(e.getMessage.contains("SparkEnv = null"))
  }

  @Test def getRedactorBranches(): Unit = {
    def redactor(className: String*) = DatabricksSparkLogRedactor.getRedactor(
      new SparkConf(false).setAll(className.map(DATABRICKS_REDACTOR_CLASS.key -> _)))
    assertSame(NoOpRedactor, redactor())
    assertEquals("a secret", redactor().redact("a secret"))
    assertTrue(redactor(classOf[SecretWordRedactor].getName).isInstanceOf[SecretWordRedactor])
    val fallback = redactor("no.such.Redactor")
    assertTrue(fallback.isInstanceOf[FallbackRedactor])
    val marker = fallback.redact("a secret")
    // The fallback drops the whole text and gives a marker naming the load failure.
    assertFalse(marker.contains("secret"))
    assertTrue(marker.contains("ClassNotFoundException"))
  }
}
