package com.nortevik.spark.advice

import com.nortevik.spark.util.DatabricksSparkLogRedactor

/**
 * A provider for [[Advice]] objects.
 */
object Advice {
  /**
   * Case classes compare by field values, so an instance built with a table name, or with other
   * counts, is not equal to the entries in this set.
   */
  val allAdvice: Set[Advice] = Set(
    UseDeltaInsteadOfHiveAdvice(None),
    UseZOrderTableAdvice(None),
    OptimizeTableAdvice(None),
    OptimizeDeltaTableAdvice(None),
    UseDBIOCacheAdvice,
    UseRangeJoinHintAdvice,
    UnusedRangeJoinHintAdvice,
    RangeJoinGeneratorExplosionAdvice(10L, 100L),
    RandomSplitAdvice)
}

/**
 * The canonical Advice class, which contains methods that help to:
 * 1) Uniquely identify the advice, via a tag
 * 2) Help with pipelining, by defining redundancies across advice.
 * 3) Format advice messages
 */
trait Advice {

  /** An identifier to classify advice. */
  val adviceTag: String

  /** The version number of this advice. */
  val version: Int

  /** The components of this advice message. */
  val components: Seq[AdviceComponent]

  /**
   * Returns true if this advice should be muted when `other` is present in the same eval loop.
   *
   * By default, this is equality, but it may be overridden to mute repetitive advice within
   * the same eval loop.
   *
   * @note This operator is not reflexive, symmetric, or transitive.
   */
  def isRedundantWith(other: Advice): Boolean = other == this
}

/**
 * Recommends the use of Delta instead of Hive tables.
 * @param tableIdentifier: the identifier for the table that should be converted to Delta.
 *                       This *should* be redacted before being passed into this method.
 */
case class UseDeltaInsteadOfHiveAdvice(tableIdentifier: Option[String]) extends Advice {
  override val adviceTag: String = "USE_DELTA_INSTEAD_OF_HIVE"
  override val version: Int = 2
  /**
   * The "${tableName}" text is a plain string, not an s-interpolator, so it stays a literal
   * placeholder. The map key must match the placeholder name exactly. The leading space sits in
   * the value rather than the template, so None gives "Convert to Delta" instead of a double
   * space. The name is redacted here even when the caller already redacted it.
   */
  override val components = Seq(
    AdviceHeader("Accelerate queries with Delta"),
    AdviceText(
      "This query is taking a long time reading metadata from Hive. " +
      "Databricks Delta is more performant and scalable when dealing with table metadata. " +
      "Convert${tableName} to Delta to reduce your query latencies.",
      Map("tableName" -> tableIdentifier
        .map(x => " " + DatabricksSparkLogRedactor.redact(x))
        .getOrElse(""))
    ),
    AdviceDocsLink("delta/quick-start.html")
  )
}

/**
 * Recommends converting a table that is not Delta yet to Delta and running OPTIMIZE on it.
 * @param tableIdentifier: the identifier for the table that should be optimized.
 *                       This *should* be redacted before being passed into this method.
 */
case class OptimizeTableAdvice(tableIdentifier: Option[String]) extends Advice {
  override val adviceTag: String = "OPTIMIZE_TABLE"
  override val version: Int = 1
  override val components = Seq(
    AdviceHeader("Accelerate queries with Delta"),
    AdviceText(
      "This query is on a table with many small files. To improve the performance of queries, " +
      "convert the table${tableName} to Delta and run the OPTIMIZE command on it.",
      Map("tableName" -> tableIdentifier
        .map(x => " " + DatabricksSparkLogRedactor.redact(x))
        .getOrElse(""))
    ),
    AdviceDocsLink("delta/quick-start.html#optimize-a-table")
  )
}

// TODO coalesce this and UseDeltaInsteadOfHive
/**
 * Recommends the use of OPTIMIZE on Delta tables with small files.
 * @param tableIdentifier: the identifier for the table that should be optimized.
 *                       This *should* be redacted before being passed into this method.
 */
case class OptimizeDeltaTableAdvice(tableIdentifier: Option[String]) extends Advice {
  override val adviceTag: String = "OPTIMIZE_DELTA_TABLE"
  override val version: Int = 3
  /**
   * Same placeholder and leading-space rule as UseDeltaInsteadOfHiveAdvice: None ends the sentence
   * at "on the table.".
   */
  override val components = Seq(
    AdviceHeader("Accelerate queries with Delta"),
    AdviceText(
      "This query is on a Delta table with many small files. To improve " +
      "the performance of queries, run the OPTIMIZE command on the table${tableName}.",
      Map("tableName" -> tableIdentifier
        .map(x => " " + DatabricksSparkLogRedactor.redact(x))
        .getOrElse(""))
    ),
    AdviceDocsLink("delta/quick-start.html#optimize-a-table")
  )
}

/**
 * Recommends the use of the DBIO cache.
 */
object UseDBIOCacheAdvice extends Advice {
  override val adviceTag: String = "USE_DBIO_CACHE"
  override val version: Int = 4
  override val components = Seq(
    AdviceHeader(
      "Accelerate queries with Delta cache"
    ),
    AdviceText("This query read the same set of data more than once, or read data that was read " +
      "in a previous query. To improve the performance on repeated reads, ensure that the Delta " +
      "cache is enabled. If you do not have sufficient permissions to do so, please contact " +
      "your administrator."),
    AdviceDocsLink("delta/optimizations/delta-cache.html")
  )
}

/**
 * Recommends converting the table to Delta and running OPTIMIZE ZORDER BY on it.
 * @param tableIdentifier: the identifier for the table that should be Z-ordered.
 *                       This *should* be redacted before being passed into this method.
 */
case class UseZOrderTableAdvice(tableIdentifier: Option[String]) extends Advice {
  override val adviceTag: String = "ZORDER_WITH_DELTA"
  override val version: Int = 3
  /**
   * Same placeholder and leading-space rule as UseDeltaInsteadOfHiveAdvice: None ends the sentence
   * at "on the table.".
   */
  override val components = Seq(
    AdviceHeader("Accelerate queries with Delta"),
    AdviceText(
      "This query contains a highly selective filter. " +
      "To improve the performance of queries, convert the table to Delta and run the OPTIMIZE " +
      "ZORDER BY command on the table${tableName}.",
      Map("tableName" -> tableIdentifier
        .map(x => " " + DatabricksSparkLogRedactor.redact(x))
        .getOrElse(""))
    ),
    AdviceDocsLink("delta/quick-start.html#optimize-a-table")
  )
}

/**
 * Recommends usage of internal range join hint.
 */
object UseRangeJoinHintAdvice extends Advice {
  override val adviceTag: String = "USE_RANGE_JOIN_ADVICE"
  override val version: Int = 2
  /**
   * This object takes no table argument, so the text has no placeholders and no value map.
   */
  override val components = Seq(
    AdviceHeader("Use range join optimization"),
    AdviceText(
      "This query has a join condition that can benefit from range join optimization. " +
      "To improve performance, consider adding a range join hint."
    ),
    AdviceDocsLink("delta/join-performance/range-join.html")
  )
}

/**
 * Warns the user against adding range join hints when the join optimization wasn't used.
 */
object UnusedRangeJoinHintAdvice extends Advice {
  override val adviceTag: String = "UNUSED_RANGE_JOIN_HINT_ADVICE"
  override val version: Int = 2
  override val components = Seq(
    AdviceHeader("Unused range join hints"),
    AdviceText(
      "This query has range join hints that were not used by range join optimization. " +
      "Investigate the query plan to see if the hint is placed correctly and " +
      "conditions for range join optimization are met."
    ),
    AdviceDocsLink("delta/join-performance/range-join.html")
  )
}

/**
 * Warns the user against ranges that lead to range join generating too many records.
 * Overlapping ranges should be resolved into a non-overlapping set or a larger bin size should be
 * selected.
 */
case class RangeJoinGeneratorExplosionAdvice(input: Long, output: Long) extends Advice {
  override val adviceTag: String = "RANGE_JOIN_GENERATOR_EXPLOSION_ADVICE"
  override val version: Int = 2
  /**
   * The components are an eager val, so the ratio is computed when the object is built. It uses
   * Long integer division, which truncates: input 10 and output 100 or 105 both give "10". An
   * input of 0 throws ArithmeticException at construction.
   */
  override val components = Seq(
    AdviceHeader("Range join bin size is too small"),
    AdviceText(
      "This query is running a range join operation in which an interval overlaps ${ratio} bins " +
      "on average. A range join operation that uses too many bins may take a long time to " +
      "execute. Choose a larger bin size to reduce the number of bins and make the query faster.",
      Map("ratio" -> s"${output / input}")
    ),
    AdviceDocsLink("delta/join-performance/range-join.html#choose-the-bin-size")
  )

  /**
   * Any two instances of this class count as redundant whatever their input and output counts, so
   * a second one in the same eval loop is muted even though plain equality would keep them apart.
   */
  override def isRedundantWith(other: Advice): Boolean =
    other.isInstanceOf[RangeJoinGeneratorExplosionAdvice]
}

/**
 * Recommends the use of RDD caching before using randomSplit. This helps with avoiding inconsistent
 * results in 'randomSplit'.
 */
object RandomSplitAdvice extends Advice {
  override val adviceTag: String = "RANDOM_SPLIT_ADVICE"
  override val version: Int = 1
  /**
   * Unlike the other advice, this one has no docs link, so it carries only a header and a text.
   */
  override val components = Seq(
    AdviceHeader(
      "Potentially inconsistent results when using 'randomSplit'"
    ),
    AdviceText(
      "You might observe inconsistent or inaccurate results when working with " +
      "the output of the 'randomSplit' method. We recommend that you use " +
      "Apache Spark (RDD) caching or call 'repartition' on the input dataset before calling " +
      "the 'randomSplit' method."
    )
  )
}
