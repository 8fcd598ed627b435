/*
 * Reads Spark client connection settings (host, token, cluster id, org id and port) from a JSON
 * file in the user's home directory, and falls back to the environment variables named by
 * SparkClientContext. Any getter's first call parses the file once into jsonConfig. When
 * BaseEdgeShim.isSparkClientBuild() is true, that parse first requires the file to exist. Any read
 * or parse error gives an empty map, so each getter then uses only its environment variable.
 */
package com.nortevik.spark.util

import java.io.File
import java.nio.file.Files

import scala.util.control.NonFatal

import com.nortevik.BaseEdgeShim
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.experimental.ScalaObjectMapper

import org.apache.spark.internal.Logging

object DatabricksConnectConf extends Logging {

  /**
   * Uses an empty string when the user.home property is unset, so building CONFIG_PATH does not
   * hit a null.
   */
  val CONFIG_DIR = Option(System.getProperty("user.home")).getOrElse("")
  val CONFIG_PATH = s"$CONFIG_DIR/.databricks-connect"

  /**
   * Checks only that the file exists, not what it holds. A malformed file passes here and is
   * handled by jsonConfig's catch.
   */
  def checkEula(): Unit = {
    if (!new File(CONFIG_PATH).exists()) {
      throw new RuntimeException(s"Config file $CONFIG_PATH not found. " +
        s"Please run `databricks-connect configure` to accept the end user license " +
        s"agreement and configure Databricks Connect. A copy of the EULA is provided below: " +
        EULA_STRING)
    }
  }

  val EULA_STRING =
    """Copyright (2018) Databricks, Inc.
      |
      |This library (the "Software") may not be used except in connection with the Licensee's use of the Databricks Platform Services pursuant to an Agreement (defined below) between Licensee (defined below) and Databricks, Inc. ("Databricks"). This Software shall be deemed part of the “Subscription Services” under the Agreement, or if the Agreement does not define Subscription Services, then the term in such Agreement that refers to the applicable Databricks Platform Services (as defined below) shall be substituted herein for “Subscription Services.”  Licensee's use of the Software must comply at all times with any restrictions applicable to the Subscription Services, generally, and must be used in accordance with any applicable documentation. If you have not agreed to an Agreement or otherwise do not agree to these terms, you may not use the Software.  This license terminates automatically upon the termination of the Agreement or Licensee's breach of these terms.
      |
      |Agreement: the agreement between Databricks and Licensee governing the use of the Databricks Platform Services, which shall be, with respect to Databricks, the Databricks Terms of Service located at www.nortevik.com/termsofservice, and with respect to Databricks Community Edition, the Community Edition Terms of Service located at www.nortevik.com/ce-termsofuse, in each case unless Licensee has entered into a separate written agreement with Databricks governing the use of the applicable Databricks Platform Services. Databricks Platform Services: the Databricks services or the Databricks Community Edition services, according to where the Software is used.
      |
      |Licensee: the user of the Software, or, if the Software is being used on behalf of a company, the company.
      |
      |To accept this agreement and start using Databricks Connect, run `databricks-connect configure` in a shell.""".stripMargin

  /**
   * Because this is lazy, it runs after EULA_STRING is initialized and is computed at most once,
   * so later edits to the file are not seen. If checkEula throws, no value is stored and the next
   * access tries again.
   */
  lazy val jsonConfig: Map[String, String] = {
    if (BaseEdgeShim.isSparkClientBuild()) {
      checkEula()
    }
    try {
      // A missing file throws here, and the non-fatal catch below turns that into an empty map.
      val config = new String(Files.readAllBytes(new File(CONFIG_PATH).toPath))
      val mapper = new ObjectMapper with ScalaObjectMapper
      mapper.registerModule(DefaultScalaModule)
      // Each top-level JSON field becomes one entry, so {"host": "h", "token": "t"} yields the
      // keys host and token.
      mapper.readValue(config, classOf[Map[String, String]])
    } catch {
      case NonFatal(e) =>
        logWarning(s"Could not parse $CONFIG_PATH", e)
        Map.empty
    }
  }

  // Values from the config file take precedence over environment variables.

  def getHost: Option[String] =
    jsonConfig.get("host")
      .orElse(Option(System.getenv(SparkClientContext.SHARD_ADDRESS_ENV_VARIABLE)))

  def getToken: Option[String] =
    jsonConfig.get("token")
      .orElse(Option(System.getenv(SparkClientContext.API_TOKEN_ENV_VARIABLE)))

  def getClusterId: Option[String] =
    jsonConfig.get("cluster_id")
      .orElse(Option(System.getenv(SparkClientContext.CLUSTER_ID_ENV_VARIABLE)))

  /**
   * A value that is not a number makes toLong throw NumberFormatException. A value missing from
   * both sources gives None.
   */
  def getOrgId: Option[Long] =
    jsonConfig.get("org_id")
      .orElse(Option(System.getenv(SparkClientContext.ORG_ID_ENV_VARIABLE)))
      .map(_.toLong)

  /**
   * Works like getOrgId but parses with toInt, so values outside the Int range also throw.
   */
  def getPort: Option[Int] =
    jsonConfig.get("port")
      .orElse(Option(System.getenv(SparkClientContext.PORT_ENV_VARIABLE)))
      .map(_.toInt)
}
