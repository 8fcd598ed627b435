/*
 * Checks the Advice catalogue. Every advice renders to component maps of known types with no
 * unexpanded placeholders. Table names pass through the configured log redactor. Advice that
 * carries numbers states them in its text and judges redundancy against other advice. Components
 * are compared as the maps that toMap gives.
 */
package com.nortevik.spark.advice

import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.DatabricksSparkConf.DATABRICKS_REDACTOR_CLASS
import com.nortevik.spark.LocalSpark
import com.nortevik.spark.util.SecretWordRedactor

class AdviceTest {
  /**
   * Keeps only the text components, in order, as their rendered strings.
   */
  private def texts(advice: Advice) = advice.components.collect {
    case text: AdviceText => text.toMap("text").toString
  }

  @Test def allAdviceRenders(): Unit = {
    val maps = Advice.allAdvice.toSeq.map(advice =>
      advice.adviceTag -> advice.components.map(_.toMap))
    // Tags are unique: the distinct count must equal the number of advice.
    assertEquals(Advice.allAdvice.size, maps.map(_._1).distinct.size)
    for ((tag, components) <- maps; map <- components) {
      assertTrue(tag, Set[Any]("header", "text", "docsLink").contains(map("componentType")))
      // No rendered text may still hold a "${" placeholder.
      assertFalse(tag, map.getOrElse("text", "").toString.contains("${"))
      assertTrue(tag, map.contains("text") || map.contains("path"))
    }
    assertTrue(texts(UseDeltaInsteadOfHiveAdvice(None)).head
      .endsWith(" Convert to Delta to reduce your query latencies."))
    assertEquals(Map("componentType" -> "docsLink", "path" -> "delta/quick-start.html"),
      UseDeltaInsteadOfHiveAdvice(None).components.last.toMap)
  }

  @Test def tableNameIsRedacted(): Unit = {
    // SecretWordRedactor is the log redactor of this context, so the table "db.secret" must render
    // as "db.REDACTED".
    LocalSpark.withSpark(DATABRICKS_REDACTOR_CLASS.key -> classOf[SecretWordRedactor].getName) {
      _ => assertTrue(texts(OptimizeTableAdvice(Some("db.secret")))
        .head.contains("convert the table db.REDACTED to Delta"))
    }
  }

  @Test def ratioAndRedundancy(): Unit = {
    // With 10 and 105, the text reports 10 bins, so the ratio is shown as a whole number.
    assertTrue(texts(RangeJoinGeneratorExplosionAdvice(10, 105)).head.contains("overlaps 10 bins"))
    // Two range-join advices are redundant whatever their numbers, and advice of another kind is
    // not.
    assertTrue(RangeJoinGeneratorExplosionAdvice(1, 2)
      .isRedundantWith(RangeJoinGeneratorExplosionAdvice(3, 9)))
    assertFalse(RangeJoinGeneratorExplosionAdvice(1, 2).isRedundantWith(UseDBIOCacheAdvice))
    // UseZOrderTableAdvice is redundant with itself but not with OptimizeDeltaTableAdvice.
    assertTrue(UseZOrderTableAdvice(None).isRedundantWith(UseZOrderTableAdvice(None)))
    assertFalse(UseZOrderTableAdvice(None).isRedundantWith(OptimizeDeltaTableAdvice(None)))
    assertThrows(classOf[NotImplementedError], () => AdviceHeader("header").toString)
  }
}
