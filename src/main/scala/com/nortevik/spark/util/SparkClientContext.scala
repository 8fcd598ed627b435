package com.nortevik.spark.util

/** The environment variables that configure the Spark client when its config file lacks a key. */
object SparkClientContext {
  val SHARD_ADDRESS_ENV_VARIABLE = "DATABRICKS_HOST"
  val API_TOKEN_ENV_VARIABLE = "DATABRICKS_TOKEN"
  val CLUSTER_ID_ENV_VARIABLE = "DATABRICKS_CLUSTER_ID"
  val ORG_ID_ENV_VARIABLE = "DATABRICKS_ORG_ID"
  val PORT_ENV_VARIABLE = "DATABRICKS_PORT"
}
