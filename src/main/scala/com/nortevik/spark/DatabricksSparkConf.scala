/*
 * Declares typed Spark configuration entries, each built with ConfigBuilder to pair a key with a
 * value type, a default or fallback, a doc string and, for some, an internal flag. Nested objects
 * group related entries, and PythonSecurity and SecretRedactor each expose an allConfigurations
 * sequence listing their entries. Several security flags form fallback chains rooted at
 * ENABLE_DF_ACLS, so setting that one key changes the effective value of every unset key below it.
 * The UI kill and log-viewing entries at the top level read ENABLE_DF_ACLS from the nested
 * PythonSecurity object, which Scala initializes on first access, so that forward reference
 * resolves at runtime.
 */
package com.nortevik.spark

import java.util.concurrent.TimeUnit

import com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ENABLE_DF_ACLS
import org.apache.spark.internal.config.SparkInternals.{ConfigEntry, OptionalConfigEntry, _}
import org.apache.spark.network.util.ByteUnit

/**
 * Databricks-specific Spark configuration options.
 */
// scalastyle:off
object DatabricksSparkConf {
  // scalastyle:on

  val UKNOWN_EVENT_LOG_RECORD_SIZE: ConfigEntry[Long] = ConfigBuilder("spark.eventLog.unknownRecord.maxSize")
    .internal()
    .doc("Max serialized size of a record before we drop it from our logs.")
    .bytesConf(ByteUnit.BYTE)
    .createWithDefaultString("2m")

  /**
   * Defaults to true with no doc or internal flag. It has no fallback link to the shuffle cleanup
   * flag below, so the two must be switched independently.
   */
  val CLEANUP_FILES_AFTER_EXECUTOR_EXIT: ConfigEntry[Boolean] =
    ConfigBuilder("spark.storage.cleanupFilesAfterExecutorExit")
      .booleanConf
      .createWithDefault(true)

  val CLEANUP_SHUFFLE_FILES_ENABLED: ConfigEntry[Boolean] =
    ConfigBuilder("spark.databricks.storage.cleanupShuffleFilesAfterExecutorExit")
      .booleanConf
      .createWithDefault(true)

  /**
   * longConf takes a bare number, so the value is read as raw milliseconds and a suffix such as
   * "10m" would not parse. The default is 10 * 60 * 1000 = 600000 ms.
   */
  val SCHEDULED_CLEANUP_INTERVAL_MILLIS: ConfigEntry[Long] =
    ConfigBuilder("spark.databricks.storage.scheduledCleanupIntervalMillis")
      .longConf
      .createWithDefault(10 * 60 * 1000) // 10 minutes

  /**
   * A count of entries, not bytes. No checkValue is attached, so zero or negative values are
   * accepted here as given.
   */
  val EXTERNAL_SHUFFLE_LIVENESS_CACHE_MAXIMUM_SIZE: ConfigEntry[Long] =
    ConfigBuilder("spark.databricks.storage.externalShuffleLivenessCacheMaxSize")
      .longConf
      .createWithDefault(10000)

  /**
   * A plain long read as seconds (default 60). Unlike the timeConf entries, a unit suffix is not
   * accepted.
   */
  val EXTERNAL_SHUFFLE_LIVENESS_CACHE_EXPIRE_SECONDS: ConfigEntry[Long] =
    ConfigBuilder("spark.databricks.storage.externalShuffleLivenessCacheExpireSeconds")
      .longConf
      .createWithDefault(60) // in sec - one minute

  // Whether to allow killing of Jobs / Stages via the UI
  val UI_KILL_ENABLED = ConfigBuilder("spark.ui.killEnabled")
    .doc("Allows jobs and stages to be killed from the web UI.")
    .fallbackFunctionConf(ENABLE_DF_ACLS, dfAclsEnabled => !dfAclsEnabled)
  // We allows jobs and stages to be killed from the web UI by default unless dfAclsEnabled is set

  val UI_LOG_VIEWING_ENABLED = ConfigBuilder("spark.databricks.ui.logViewingEnabled")
    .doc("If true, log viewer functionality will be enabled in the UI.")
    .internal()
    .fallbackFunctionConf(ENABLE_DF_ACLS, dfAclsEnabled => !dfAclsEnabled)

  // Whether to dump thread stack trace on shutdown.
  val DUMP_THREAD_ON_SHUTDOWN = ConfigBuilder("spark.databricks.dumpThreadOnShutdown")
    .doc("Whether to do a thread dump when the process is exiting.")
    .booleanConf
    .createWithDefault(true)

  /**
   * timeConf(MILLISECONDS) accepts strings such as "2min" and converts them to milliseconds, while
   * a bare number is taken as milliseconds. With the defaults, the 60000 ms timeout spans twelve
   * of the 5000 ms waits defined below.
   */
  val RDD_CHECKPOINT_CHECK_RETRY_TIMEOUT =
    ConfigBuilder("spark.databricks.rdd.checkpoint.check.retry.timeout")
      .internal()
      .doc("The retry timeout value of RDD checkpoint checking.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefault(60000)

  /**
   * Pairs with the timeout above; both use the same millisecond unit, so their ratio stays
   * meaningful when either is given with a suffix.
   */
  val RDD_CHECKPOINT_CHECK_RETRY_WAIT_TIME =
    ConfigBuilder("spark.databricks.rdd.checkpoint.check.retry.wait.time")
      .internal()
      .doc("The wait time between successive retries during RDD checkpoint check.")
      .timeConf(TimeUnit.MILLISECONDS)
      .createWithDefault(5000)

  /**
   * Per its doc this is the cache's maximum size, so the number actually kept may fall slightly
   * below 1000.
   */
  val ADVICE_STORE_NUM_EXECUTIONS_RETAINED =
    ConfigBuilder("spark.databricks.advice.adviceStore.numExecutionsRetained")
      .internal()
      .doc("Number of latest SQL executions for which advice should be kept in the AdviceStore. " +
        "Note that this sets the maximum size of the underlying Guava cache, which in practice " +
        "means that the actual limit may be slightly less.")
      .longConf
      .createWithDefault(1000)

  val ADVICE_STORE_NUM_JOB_GROUPS_RETAINED =
    ConfigBuilder("spark.databricks.advice.adviceStore.numJobGroupsRetained")
      .internal()
      .doc("Number of latest commands (where commands are identified by different jobGroupIds) " +
        "for which advice should be kept in the AdviceStore. " +
        "Note that this sets the maximum size of the underlying Guava cache, which in practice " +
        "means that the actual limit may be" +
        "slightly less.")
      .longConf
      .createWithDefault(200)

  /**
   * A per-id cap of 100 that applies inside each execution or job group retained by the two limits
   * above.
   */
  val ADVICE_STORE_NUM_ADVICE_RETAINED_PER_ID =
    ConfigBuilder("spark.databricks.advice.adviceStore.numAdviceRetainedPerId")
      .internal()
      .doc("Maximum number of advice to retain per executionId/jobGroupId, serves as a safeguard " +
        "against overflowing the webapp with advice in the event something goes wrong. " +
        "Realistically this limit should not be reached.")
      .longConf
      .createWithDefault(100)

  /**
   * createOptional gives no default: an unset key reads as None, not as a class name.
   */
  val DATABRICKS_REDACTOR_CLASS: OptionalConfigEntry[String] =
    ConfigBuilder("spark.databricks.redactor")
      .internal()
      .doc("The class name of a Redactor. This will be used by spark to perform redaction of " +
        "sensitive data such as cloud access keys, emails, ips. " +
        "This class should implement the Redactor trait.")
      .stringConf
      .createOptional

  val DATABRICKS_TASK_REORDER_ENABLED: ConfigEntry[Boolean] =
    ConfigBuilder("spark.databricks.taskReorder.enabled")
      .internal()
      .doc("Whether to enable task reordering by the input map block sizes. When enabled, " +
        "the tasks are reordered by the size of the input data so that the heavy tasks can be " +
        "more evenly distributed among the executors.")
      .booleanConf
      .createWithDefault(true)

  /**
   * Using the doc's formula, a ShuffledRDD with 400 partitions under a 600-partition partitioner
   * has 240000 map-out blocks. That exceeds the default 200000, so reordering falls back to the
   * plain order. The entry is an Int, so the threshold cannot exceed Int.MaxValue.
   */
  val DATABRICKS_TASK_REORDER_THRESHOLD: ConfigEntry[Int] =
    ConfigBuilder("spark.databricks.taskReorder.threshold")
      .internal()
      .doc("The max number of total parent shuffle map out blocks allowed to enable reorder " +
        "tasks by the input map blocks size. The number of map out blocks of a shuffle equals " +
        "to the number of partitions of the ShuffledRDD multiplies the number of partitions " +
        "of the shuffle partitioner. We have to access the map status tracker to request shuffle " +
        "map out block sizes, it can consume significant mount of extra time when the number of " +
        "total shuffle map out blocks is huge. If the number exceeds the threshold then we fall " +
        "back to the original behavior(no task reordering).")
      .intConf
      .createWithDefault(200000)

  /**
   * timeConf(SECONDS): the default 10 * 1 is 10 seconds, a bare number is read as seconds, and
   * "1min" becomes 60.
   */
  val DATABRICKS_TASK_REORDER_PARENT_STAGE_DURATION: ConfigEntry[Long] =
    ConfigBuilder("spark.databricks.taskReorder.parentStageDurationThreshold")
      .internal()
      .doc("The threshold of max parent stages duration to enable task reordering. " +
        "If none of the parent stage duration exceeds the threshold then we don't need to perform " +
        "task reordering (since the input scale is small). The duration threshold is measured " +
        "in seconds.")
      .timeConf(TimeUnit.SECONDS)
      .createWithDefault(10 * 1) // 10 sec.

  /**
   * `.internal` without parentheses is the same call as `.internal()` elsewhere.
   */
  val TRACK_DATA_PLANE_EVENTS =
    ConfigBuilder("spark.databricks.trackDataPlaneEvents")
      .internal
      .doc("If true, a SparkListener is attached to the cluster's SparkContext to listen for " +
        "data plane events. " +
        "These events are pushed to the Chauffeur via this SparkListener.")
      .booleanConf
      .createWithDefault(true)

  // Defaults to disabling AWS Glue Catalog support (i.e., uses Hive)
  val HIVE_METASTORE_GLUE_CATALOG_ENABLED =
    ConfigBuilder("spark.databricks.hive.metastore.glueCatalog.enabled")
      .doc("When set to true, a Hive metastore client connecting to AWS Glue Catalog is used in " +
        "place of a regular Hive metastore client. It also implies Hive metastore version '1.2.1' " +
        "and Hive metastore jars 'builtin'.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Groups the credential-passthrough and Python-isolation entries. Its members are reached from
   * outside both by qualified name and through the import at the top of the file.
   */
  object PythonSecurity {

    /**
     * This and the other token-provider and factory class-name entries default to the empty string
     * rather than being optional. A read therefore always returns a String, never an Option.
     */
    val ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      ConfigBuilder("spark.databricks.passthrough.adls.tokenProviderClassName")
        .doc("Fully qualified class name of the class that we should use to provide tokens to ADLS " +
          "when ADLS credential passthrough is enabled. " +
          "Must implement com.microsoft.azure.datalake.store.oauth2.AccessTokenProvider.")
        .stringConf
        .createWithDefault("")

    val ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      ConfigBuilder("spark.databricks.passthrough.adls.gen2.tokenProviderClassName")
        .doc("Fully qualified class name of the class that we should use to provide tokens to ADLS " +
          "Gen2 when passthrough is enabled. Must implement org.apache.hadoop.fs.azurebfs.oauth2." +
          "AccessTokenProvider.")
        .stringConf
        .createWithDefault("")

    val S3A_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      ConfigBuilder("spark.databricks.passthrough.s3a.tokenProviderClassName")
        .doc("Fully qualified class name of the class that we should use to provide tokens to S3A " +
          "when credential passthrough is enabled. Must implement com.amazonaws.auth.datalake.store." +
          "oauth2.AccessTokenProvider.")
        .stringConf
        .createWithDefault("")

    // This conf is to configure thread pool executor factory for the S3A File System
    val S3A_CREDENTIAL_PASSTHROUGH_THREAD_POOL_EXECUTOR_FACTORY_CLASS_NAME =
      // Marked internal, unlike the neighbouring class-name entries.
      ConfigBuilder("spark.databricks.passthrough.s3a.threadPoolExecutor.factory.class")
        .doc("Fully qualified class name of the class that we should use to initialize the thread" +
          " pool executor for S3A File System.")
        .internal()
        .stringConf
        .createWithDefault("")

    val GLUE_PASSTHROUGH_CREDENTIAL_PROVIDER_FACTORY_CLASS_NAME =
      ConfigBuilder("spark.databricks.passthrough.glue.credentialsProviderFactoryClassName")
        .doc("Fully qualified class name of the class that we should use as Credentials Provider " +
          "Factory for glue when passthrough is enabled. Must implement " +
          "com.amazonaws.glue.catalog.metastore.AWSCredentialsProviderFactory")
        .stringConf
        .createWithDefault("")

    val GLUE_PASSTHROUGH_EXECUTOR_SERVICE_FACTORY_CLASS_NAME =
      ConfigBuilder("spark.databricks.passthrough.glue.executorServiceFactoryClassName")
        .doc("Fully qualified class name of the class that we should use as ExecutorService Factory " +
          "for glue when passthrough is enabled. Must implement " +
          "com.amazonaws.glue.catalog.metastore.ExecutorServiceFactory")
        .stringConf
        .createWithDefault("")

    /**
     * The thread count is an Int defaulting to 5, with no range check attached.
     */
    val GLUE_PASSTHROUGH_EXECUTOR_SERVICE_FACTORY_NUM_THREADS =
      ConfigBuilder("spark.databricks.passthrough.glue.executorService.num.threads")
        .doc("Max number of threads that the custom ExecutorService used by glue client " +
          "should use")
        .intConf
        .createWithDefault(5)

    /**
     * Root of the passthrough chain: ONLY_ALLOW_TRUSTED_FILESYSTEMS inherits this value whenever
     * its own key is unset.
     */
    val ENABLE_CREDENTIAL_PASSTHROUGH =
      ConfigBuilder("spark.databricks.passthrough.enabled")
        .doc("If true, a user's cloud provider credentials will be automatically passed from the " +
          "control plane to the data plane and used by Spark to " +
          "access data in cloud storage")
        .booleanConf
        .createWithDefault(false)

    /**
     * fallbackConf means an unset key reads as whatever ENABLE_CREDENTIAL_PASSTHROUGH holds. For
     * example, with passthrough set to true and this key unset the result is true, while an
     * explicit false here overrides it.
     */
    val ONLY_ALLOW_TRUSTED_FILESYSTEMS =
      ConfigBuilder("spark.databricks.pyspark.onlyAllowTrustedFilesystems")
        .doc("If true, prevent JVM methods called by PySpark from using filesystems " +
          "that aren't on our whitelist")
        .fallbackConf(ENABLE_CREDENTIAL_PASSTHROUGH)

    /**
     * Private, and used only to build the TRUSTED_FILESYSTEMS default. Editing this list changes
     * the default but not any value a user has already set.
     */
    private val trustedFileSystemClassNames = Seq(
      "com.nortevik.adl.AdlFileSystem",
      "com.nortevik.s3a.S3AFileSystem",
      "shaded.databricks.org.apache.hadoop.fs.azure.NativeAzureFileSystem",
      "shaded.databricks.v20180920_b33d810.org.apache.hadoop.fs.azurebfs.SecureAzureBlobFileSystem")

    /**
     * The default is the class names above joined with commas and no spaces, e.g.
     * "com.nortevik.adl.AdlFileSystem,com.nortevik.s3a.S3AFileSystem,...". A user-set value
     * replaces the whole list rather than adding to it.
     */
    val TRUSTED_FILESYSTEMS =
      // stringConf does no validation at set time, so misspelled class names are stored as given.
      ConfigBuilder("spark.databricks.pyspark.trustedFilesystems")
        .doc("comma-separated list of class names that are safe/trusted implementations of " +
          "org.apache.hadoop.fs.FileSystem when credential passthrough is enabled")
        .stringConf
        .createWithDefault(trustedFileSystemClassNames.mkString(","))

    /**
     * Root of the isolation chain. ENABLE_PROCESS_ISOLATION falls back to it, and five entries
     * fall back to that. For example, setting only this key to true makes process isolation,
     * iptables, py4j security, low-privilege users, file-based collect and trusted data transfer
     * all read true. The UI kill and log-viewing entries are also derived from it by negation, so
     * both read false.
     */
    val ENABLE_DF_ACLS =
      ConfigBuilder("spark.databricks.acl.dfAclsEnabled")
        .doc("If true, we enable all conf flags related to dataframe ACLs")
        .booleanConf
        .createWithDefault(false)

    /**
     * The middle link of the chain. An explicit false here while ENABLE_DF_ACLS is true turns off
     * every child below it, except children whose own keys are set.
     */
    val ENABLE_PROCESS_ISOLATION =
      ConfigBuilder("spark.databricks.pyspark.enableProcessIsolation")
        .doc("If true, we enable all conf flags that enforce process-level isolation between " +
          "Python users on the same cluster")
        .fallbackConf(ENABLE_DF_ACLS)

    /**
     * Inherits from ENABLE_PROCESS_ISOLATION, not directly from ENABLE_DF_ACLS, so it follows
     * whatever value that intermediate key resolves to.
     */
    val ENABLE_IPTABLES =
      ConfigBuilder("spark.databricks.pyspark.enableIptables")
        .doc("If true, use iptables to enforce network access restrictions in container")
        .fallbackConf(ENABLE_PROCESS_ISOLATION)

    /**
     * Same fallback as the other process-isolation children; an explicit value here breaks only
     * this entry's link.
     */
    val ENABLE_PY4J_SECURITY =
      ConfigBuilder("spark.databricks.pyspark.enablePy4JSecurity")
        .doc("If true, restrict which actions can be performed via py4j")
        .fallbackConf(ENABLE_PROCESS_ISOLATION)

    /**
     * Falls back to ENABLE_PROCESS_ISOLATION, so enabling dataframe ACLs alone turns this on
     * unless the key is set to false.
     */
    val SHOULD_RUN_AS_LOW_PRIVILEGE_USER =
      ConfigBuilder("spark.databricks.pyspark.runAsLowPrivilegeUser")
        .doc("If true, we should run each REPL's Python process as a distinct low-privilege user")
        .fallbackConf(ENABLE_PROCESS_ISOLATION)

    /**
     * Another child of ENABLE_PROCESS_ISOLATION; its doc contrasts the file path with socket
     * reads.
     */
    val USE_FILE_BASED_COLLECT =
      ConfigBuilder("spark.databricks.pyspark.useFileBasedCollect")
        .doc("If true, PySpark drivers will use a local-file-based collect() path instead of " +
          "reading data over a local socket")
        .fallbackConf(ENABLE_PROCESS_ISOLATION)

    /**
     * Its doc says pandas-to-Spark conversion under dataframe ACLs needs this on. Through the
     * fallback chain that happens automatically when ENABLE_DF_ACLS is true and neither this key
     * nor process isolation is set to false.
     */
    val SPARK_PYTHON_TO_JVM_TRUSTED_DATA_TRANSFER_ENABLED =
      ConfigBuilder("spark.databricks.pyspark.trustedJVMDataTransfer.enabled")
        .doc("When true, transfer of data from python process to JVM on driver would go " +
          "through a file in a trusted path provided by JVM instead of creating a temp " +
          "file directly by python. This flag needs to be turned on to support pandas dataframe " +
          "to spark dataframe transformation when dataframe ACLs enabled.")
        .fallbackConf(ENABLE_PROCESS_ISOLATION)

    /**
     * A plain long count of 100 with no fallback, so it does not change when the isolation flags
     * do.
     */
    val SPARK_PYTHON_TO_JVM_MAX_TRUSTED_TEMP_DIR =
      ConfigBuilder("spark.databricks.pyspark.maxTrustedTempDir")
        .doc("Maximum number of outstanding/incomplete trusted temp " +
          "dirs at the same time each REPL could request from JVM. " +
          "Exceeding this limit would invalidate the older temp dirs in LRC " +
          "(least recently created) fashion.")
        .longConf
        .createWithDefault(100)

    /**
     * A longConf read as bare seconds (default 3600, one hour). By contrast, the refresh-token
     * timeout below uses timeConf and accepts suffixes.
     */
    val SPARK_PYTHON_TO_JVM_TRUSTED_TEMP_SECONDS_TO_LIVE =
      ConfigBuilder("spark.databricks.pyspark.trustedTempDirSecondsToLive")
        .doc("TTL for the trusted temp dir generated for python REPLs. If timeout " +
          "happens, the trusted temp dir would be invalid. TTL is measured " +
          "in seconds.")
        .longConf
        .createWithDefault(3600)

    /**
     * timeConf(SECONDS), so the default 24 * 60 * 60 is 86400 seconds and "12h" would read as
     * 43200.
     */
    val SPARK_PYTHON_ADLS_REFRESH_TOKEN_CACHE_TIMEOUT =
      ConfigBuilder("spark.databricks.pyspark.refreshTokenCacheTimeout")
        .doc("The expiration timeout for cached instances of a token provider stored per user. " +
          "Measured in seconds.")
        .timeConf(TimeUnit.SECONDS)
        .createWithDefault(24 * 60 * 60) // 1 day

    /**
     * Nineteen entries listed by hand in alphabetical order, so a new entry added to
     * PythonSecurity appears here only if it is also listed here. The entries carry different
     * value types, so the sequence's element type is a shared supertype rather than any one typed
     * entry.
     */
    val allConfigurations = Seq(
      ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME,
      ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME,
      ENABLE_CREDENTIAL_PASSTHROUGH,
      ENABLE_DF_ACLS,
      ENABLE_IPTABLES,
      ENABLE_PROCESS_ISOLATION,
      ENABLE_PY4J_SECURITY,
      GLUE_PASSTHROUGH_CREDENTIAL_PROVIDER_FACTORY_CLASS_NAME,
      GLUE_PASSTHROUGH_EXECUTOR_SERVICE_FACTORY_CLASS_NAME,
      GLUE_PASSTHROUGH_EXECUTOR_SERVICE_FACTORY_NUM_THREADS,
      ONLY_ALLOW_TRUSTED_FILESYSTEMS,
      S3A_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME,
      SHOULD_RUN_AS_LOW_PRIVILEGE_USER,
      SPARK_PYTHON_ADLS_REFRESH_TOKEN_CACHE_TIMEOUT,
      SPARK_PYTHON_TO_JVM_TRUSTED_DATA_TRANSFER_ENABLED,
      SPARK_PYTHON_TO_JVM_MAX_TRUSTED_TEMP_DIR,
      SPARK_PYTHON_TO_JVM_TRUSTED_TEMP_SECONDS_TO_LIVE,
      TRUSTED_FILESYSTEMS,
      USE_FILE_BASED_COLLECT
    )
  }

  /**
   * Groups the secret-redaction entries and exposes them through its own allConfigurations.
   */
  object SecretRedactor {
    /**
     * Optional like DATABRICKS_REDACTOR_CLASS, so an unset key reads as None.
     */
    val CREDENTIAL_REDACTOR_CLASS: OptionalConfigEntry[String] =
      ConfigBuilder("spark.databricks.credential.redactor")
        .internal()
        .doc("The class that will be notified of changes to credentials. " +
          "An instance will be instantiated on the SparkEnv object.")
        .stringConf
        .createOptional

    /**
     * A single string whose doc describes comma-separated Base64-encoded keys. The list is neither
     * split nor decoded here, and the default is empty.
     */
    val SPARK_SECRET_CONF_KEYS_TO_REDACT =
      ConfigBuilder("spark.databricks.secret.sparkConf.keys.toRedact")
        .doc("Comma split Base64 encoded spark conf keys that need redaction")
        .stringConf
        .createWithDefault("")

    val SPARK_SECRET_ENVVAR_KEYS_TO_REDACT =
      ConfigBuilder("spark.databricks.secret.envVar.keys.toRedact")
        .doc("Comma split Base64 encoded environment variable keys that need redaction")
        .stringConf
        .createWithDefault("")

    // This is a kill switch for redaction of secrets injected from secret manager from log4j
    val SPARK_SECRET_LOG4J_REDACT_ENABLED =
      // Defaults to true; per the preceding comment, setting it to false turns off log4j redaction
      // of injected secrets.
      ConfigBuilder("spark.databricks.secret.log4j.redact.enabled")
        .doc("If true, secrets injected from secret manager would be redacted from log4j.")
        .booleanConf
        .createWithDefault(true)

    /**
     * Four entries, covering every member of SecretRedactor.
     */
    val allConfigurations = Seq(
      SPARK_SECRET_CONF_KEYS_TO_REDACT,
      SPARK_SECRET_ENVVAR_KEYS_TO_REDACT,
      SPARK_SECRET_LOG4J_REDACT_ENABLED,
      CREDENTIAL_REDACTOR_CLASS
    )
  }

  /**
   * Unlike the two objects above, this group has no allConfigurations sequence.
   */
  object Profiler {
    /**
     * Declared as ConfigEntry[Option[String]], the supertype of an optional entry, so reads yield
     * an Option and an unset key gives None.
     */
    val CLUSTER_ID: ConfigEntry[Option[String]] =
      ConfigBuilder("spark.databricks.clusterUsageTags.clusterId")
        .stringConf
        .createOptional

    /**
     * A string path with a fixed default; it has no doc or internal flag.
     */
    val PROFILER_PATH =
      ConfigBuilder("spark.databricks.profiler.path")
        .stringConf
        .createWithDefault("dbfs:/FileStore/profiles")
  }

  /**
   * A plain Int read as seconds (default 5); its doc says 0 disables fuse error-log collection.
   */
  val FUSE_LOG_COLLECTOR_FETCH_RETRY_WAIT_SECS =
    ConfigBuilder("spark.databricks.fuseLogFetchRetryWaitSecs")
      .internal()
      .doc("We collect fuse error logs continuously as long as the log file " +
        "changes. If the log file does not change or the last attempt to fetch the log fails " +
        "this is the time we wait to retry the log fetch. Setting this to 0 disable fuse " +
        "error log collection.")
      .intConf
      .createWithDefault(5)
}
