/*
 * Stand-in for what the runtime's own build of Spark adds to Apache Spark, which can't be had.
 * It hands the com.nortevik packages the names that Apache Spark keeps private to
 * org.apache.spark, and adds the members that the runtime's Spark has and Apache Spark lacks.
 */
package org.apache.spark.internal.config

import java.util.{Collections, WeakHashMap}

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.util.{DatabricksSparkLogRedactor, Redactor}

import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.apache.spark.credentials.{CredentialRedactor, NoOpCredentialRedactor}

object SparkInternals {
  type ConfigBuilder = org.apache.spark.internal.config.ConfigBuilder
  val ConfigBuilder = org.apache.spark.internal.config.ConfigBuilder
  type ConfigEntry[T] = org.apache.spark.internal.config.ConfigEntry[T]
  type OptionalConfigEntry[T] = org.apache.spark.internal.config.OptionalConfigEntry[T]
  type Source = org.apache.spark.metrics.source.Source
  val Utils = org.apache.spark.util.Utils
  val SPARK_JOB_GROUP_ID: String = SparkContext.SPARK_JOB_GROUP_ID

  implicit class FallbackFunctionConf(builder: ConfigBuilder) {
    /**
     * An entry whose value, while its own key is unset, is `f` of the `fallback` entry's value.
     * A value set under its own key is parsed as the fallback parses its own.
     */
    def fallbackFunctionConf(
        fallback: ConfigEntry[Boolean],
        f: Boolean => Boolean): ConfigEntry[Boolean] = {
      new FallbackConfigEntry(
          builder.key, builder._alternatives, builder._doc, builder._public, fallback) {
        override def readFrom(reader: ConfigReader): Boolean =
          readString(reader).map(valueConverter).getOrElse(f(fallback.readFrom(reader)))
      }
    }
  }

  implicit class ConfigEntryReader(conf: SparkConf) {
    /** Reads a config entry from this SparkConf. */
    def get[T](entry: ConfigEntry[T]): T = conf.get(entry)
  }

  private val logRedactors = Collections.synchronizedMap(new WeakHashMap[SparkEnv, Redactor])
  private val credentialRedactors =
    Collections.synchronizedMap(new WeakHashMap[SparkEnv, CredentialRedactor])

  implicit class Redactors(env: SparkEnv) {
    /** The log redactor of this SparkEnv, made from its conf on first use. */
    def logRedactor: Redactor = logRedactors.computeIfAbsent(env,
      e => DatabricksSparkLogRedactor.getRedactor(e.conf))

    /**
     * An instance of the class that CREDENTIAL_REDACTOR_CLASS names, made on first use, else
     * [[NoOpCredentialRedactor]].
     */
    def credentialRedactor: CredentialRedactor = credentialRedactors.computeIfAbsent(env, e =>
      e.conf.get(DatabricksSparkConf.SecretRedactor.CREDENTIAL_REDACTOR_CLASS).map { name =>
        Utils.classForName(name).getDeclaredConstructor().newInstance()
          .asInstanceOf[CredentialRedactor]
      }.getOrElse(NoOpCredentialRedactor))
  }
}
