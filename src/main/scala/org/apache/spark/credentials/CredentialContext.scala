package org.apache.spark.credentials

import java.util.{Properties, UUID}
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.spark.{SparkContext, SparkEnv, SparkException, TaskContext}
import org.apache.spark.internal.Logging
import org.apache.spark.internal.config.SparkInternals.Redactors
import org.apache.spark.util.Utils

/**
 * A utility object for extending spark with credential management capabilities.
 *
 * Note: All internal spark APIs and semantics are subject to change at any point and time.
 */
object CredentialContext extends Logging {

  // Internal spark property keys
  val INHERITED_PROPERTY_ADLS_TOKEN = "spark.databricks.adls.oauth2.adls.token"
  val INHERITED_PROPERTY_ADLS_GEN2_TOKEN = "spark.databricks.adls.oauth2.adls.gen2.token"
  val INHERITED_PROPERTY_DATABRICKS_API_TOKEN = "spark.databricks.api.token"
  val INHERITED_PROPERTY_IAM_ROLE_KEY = "spark.databricks.s3a.assumedRole"

  // A credential redactor for redacting credential tokens from log messages. The
  // CredentialContext will delegate to this object to perform redaction tasks.
  def credentialRedactor: CredentialRedactor =
    // With no SparkEnv this falls back to a no-op redactor, and secrets added then are not
    // redacted.
    Option(SparkEnv.get).map(_.credentialRedactor).getOrElse(NoOpCredentialRedactor)

  // Used to prefix spark local property keys. Spark local properties are used to keep track
  // of and pass inheritable properties through to spark worker tasks.
  private val INHERITED_THREAD_LOCAL_KEYS_PREFIX = "spark.databricks.inherited."

  // Used to track user provided credentials
  private val CREDENTIAL_KEYS_PREFIX =
    // Credential keys sit under the inherited prefix, so getInheritedKeys also returns them.
    s"${INHERITED_THREAD_LOCAL_KEYS_PREFIX}credentials.keys."

  def makeInheritedKey(key: String): String = s"${INHERITED_THREAD_LOCAL_KEYS_PREFIX}$key"

  def makeCredentialKey(key: String): String = s"$CREDENTIAL_KEYS_PREFIX$key"

  def stripCredentialPrefix(key: String): String = key.stripPrefix(CREDENTIAL_KEYS_PREFIX)

  /**
   * A null Properties gives an empty set, and non-String keys are skipped.
   */
  def getCredentialKeys(props: Properties): Set[String] =
    if (props == null) { Set() } else {
      props.keys().asScala.collect {
        case s: String if s.startsWith(CREDENTIAL_KEYS_PREFIX) => s
      }.toSet
    }

  def getInheritedKeys(props: Properties): Set[String] =
    if (props == null) { Set() } else {
      props.keys().asScala.collect {
        case s: String if s.startsWith(INHERITED_THREAD_LOCAL_KEYS_PREFIX) => s
      }.toSet
    }

  // Track the refcount for each sensitive information. We use this to track when we can safely
  // remove a credential from redaction.
  private[spark] val credRefCount = new mutable.HashMap[String, AtomicLong]()

  private[spark] val credentialStore = new ConcurrentHashMap[String, String]()

  /**
   * Sets the value of a key for spark local properties IFF there is an active SparkContext.
   * All spark local properties set through this API will be inherited by spark tasks.
   *
   * Example:
   *  CredentialContext.putInheritedProperty("keyA", "value-A")
   *
   * @param key the property key
   * @param value the property value
   */
  def putInheritedProperty(key: String, value: String): Unit = {
    val sc = SparkContext.getActive.getOrElse {
      throw new SparkException("Trying to putInheritedProperty with no active spark context")
    }
    val inheritedKey = makeInheritedKey(key)
    sc.setLocalProperty(inheritedKey, value)
  }

  /**
   * Gets the value of key. The CredentialContext will look for the value in either the task
   * context's properties or in the active spark contexts local properties.
   *
   * Example:
   *   val valueA = CredentialContext.getInheritedProperty("keyA")
   *
   * @param key the property key
   * @return an optional property value
   */
  def getInheritedProperty(key: String): Option[String] = {
    val inheritedKey = makeInheritedKey(key)
    // Task-side inherited properties take precedence. The active SparkContext's local properties
    // are only consulted when the task has no value.
    val credentialFromTaskContext = Option(TaskContext.get()).map(_.getLocalProperties)
      .flatMap { p => Option(p.getProperty(inheritedKey)) }

    credentialFromTaskContext.orElse {
      SparkContext.getActive
        .map { _.getLocalProperties }
        .flatMap { p => Option(p.getProperty(inheritedKey)) }
    }
  }

  /**
   * Removes all credential keys from the active spark context's local properties by setting
   * them to null and disassociates all properties from the current task context.
   *
   */
  def clearLocalProperties(): Unit = {
    SparkContext.getActive.foreach { sc =>
      // Only credential keys are cleared here. Their store entries and redaction secrets remain
      // until removeCredentials is called with their uuids.
      CredentialContext.getCredentialKeys(sc.getLocalProperties).foreach { x =>
        sc.setLocalProperty(x, null)
      }
    }
    TaskContext.unset()
  }

  /**
   * Gets the credential associated with key. The CredentialContext will look for the credential
   * in either the task context's properties or in the active spark contexts local properties if
   * it is unable to find the credential in the task context.
   *
   * Example:
   *   val credentialA = CredentialContext.getCredential("keyA")
   *
   * @param key the property key for a credential
   * @return an optional credential value
   */
  def getCredential(key: String): Option[String] = {
    val credentialKey = makeCredentialKey(key)
    // There are two lookups: the property holds a uuid, and the uuid maps to the credential. A
    // uuid missing from the store yields None at that level.
    val credentialFromTaskContext = Option(TaskContext.get()).map(_.getLocalProperties)
      .flatMap { p => Option(p.getProperty(credentialKey)) }
      .flatMap { uuid => Option(credentialStore.get(uuid)) }

    credentialFromTaskContext.orElse {
      SparkContext.getActive
        .map { _.getLocalProperties }
        .flatMap { p => Option(p.getProperty(credentialKey)) }
        .flatMap { uuid => Option(credentialStore.get(uuid)) }
    }
  }

  /**
   * Put a raw credential into the credential cache and add it to the redaction manager.
   *
   * Returns a new uuid that is associated with the credential.
   */
  private def setCredential(cred: String): String = {
    val uuid = UUID.randomUUID().toString

    this.synchronized {
      credRefCount.getOrElseUpdate(cred, {
        credentialRedactor.addSecret(cred)
        new AtomicLong(0)
      }).incrementAndGet()
    }

    // The uuid is registered as a secret too, so the substitute value is redacted from logs as
    // well.
    credentialRedactor.addSecret(uuid)
    credentialStore.put(uuid, cred)
    uuid
  }

  /**
   * Remove the list of credentials from the credential redaction manager and attempt to remove them
   * from the credential cache.
   */
  def removeCredentials(uuids: Iterable[String]): Unit = {
    for (uuid <- uuids) {
      // If the uuid is not a real credential, then only the uuid secret is removed.
      Option(credentialStore.remove(uuid)).foreach { cred =>

        val found = this.synchronized {
          credRefCount.get(cred) match {
            case Some(refs) =>
              // Reaching zero means no stored uuid maps to this credential any longer. The entry
              // is dropped so a later setCredential starts again from a fresh count.
              if (refs.decrementAndGet() == 0) {
                credentialRedactor.retireSecret(cred)
                credRefCount.remove(cred)
              }
              true
            case _ =>
              false
          }
        }

        if (!found) {
          logError("Encountered a credential that was not ref counted")
        }
      }

      // This runs for every uuid, whether or not it resolved to a credential.
      credentialRedactor.removeSecret(uuid)
    }
  }

  /**
   * Put a credential into the CredentialContext for a given key. The context will add it
   * to the redaction manager and assign it a uuid that will be encapsulated in the
   * local properties of the spark context with the users given key.
   *
   * If there is a previous credential set for this key, then it will be removed from the
   * redaction manager and the underlying credential cache.
   *
   * Example:
   *   CredentialContext.putCredential("keyA", "credential-A")
   *
   * Returns the uuid generated to represent the credential as a substitute for the credential.
   *
   * @param key the property key for a credential
   * @param credential the credential
   * @return uuid
   */
  def putCredential(key: String, credential: String): String = {
    val sc = SparkContext.getActive.getOrElse {
      throw new SparkException("Trying to putCredentials with no active spark context")
    }

    // The new uuid is stored before the old one is released. Re-putting the same credential takes
    // its count from 1 to 2 and back to 1, so its redaction is never retired in between.
    val uuid = setCredential(credential)

    // Properties.setProperty returns the previous value, which is the uuid this key held before,
    // or null on first put.
    val oldUuid = sc.getLocalProperties.setProperty(makeCredentialKey(key), uuid)
      .asInstanceOf[String]
    if (oldUuid != null) {
      removeCredentials(List(oldUuid))
    }
    uuid
  }

  /**
   * Remove all credentials associated with the list of keys from the active SparkContext.
   *
   * Example:
   *   CredentialContext.removeCredentialsForKeys(Seq("credentialKeyA", "credentialKeyB", ...))
   *
   */
  def removeCredentialsForKeys(keysToRemove: Iterable[String]): Unit = {
    SparkContext.getActive.foreach { sc =>

      keysToRemove.foreach { key =>
        val credKey = makeCredentialKey(key)
        // Keys with no stored uuid are still set to null, which is harmless.
        Option(sc.getLocalProperty(credKey)).foreach { v =>
          removeCredentials(Seq(v))
        }
        sc.setLocalProperty(credKey, null)
      }
    }
  }

  /**
   * Returns a clone of the inputted properties with all credential keys resolved to their actual
   * credential values as found in the underlying credentials cache.
   *
   * Example:
   *   val clonedPropertiesWithResolvedCredentials =
   *     CredentialContext.resolveCredentials(propertiesWithUUIDs)
   *
   * @return clone of properties with credentials
   */
  def resolveCredentials(inputProperties: Properties): Properties = {
    val keys = this.getCredentialKeys(inputProperties)
    // Without credential keys, the same instance is returned rather than a clone.
    if (keys.nonEmpty) {
      val properties = Utils.cloneProperties(inputProperties)
      keys.foreach { key =>
        val uuid = properties.getProperty(key)
        Option(credentialStore.get(uuid)) match {
          case Some(cred) =>
            properties.setProperty(key, cred)
          case None =>
            // An unresolved entry keeps its uuid in the returned clone.
            logDebug(s"Attempting to resolve credential($key) and it was missing. uuid: $uuid")
        }
      }
      properties
    } else {
      inputProperties
    }
  }

  /**
   * A utility function for extracting all the credential raw credentials from the inputted
   * properties, replacing the raw credentials with UUIDs and re-injecting the UUIDs back into
   * the original properties as the associated credential key. The method returns the set of UUID
   * credential values.
   *
   * Example:
   *   val allCredentialKeysWithUUIDTokens =
   *     CredentialContext.unresolveCredentials(propertiesWithRawCredentials)
   *
   * @return set of uuids embedded in the inputProperties
   */
  def unresolveCredentials(properties: Properties): Set[String] = {
    // This rewrites the given Properties in place. Each call registers every value again and
    // raises its refcount, so the returned uuids must later be passed to removeCredentials.
    getCredentialKeys(properties).map { key =>
      val value = properties.getProperty(key)
      val uuid = setCredential(value)
      properties.setProperty(key, uuid)
      uuid
    }
  }
}
