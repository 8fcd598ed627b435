/*
 * Checks CredentialContext, which hands credentials and inherited properties to tasks. It stores
 * credentials under uuids and tells the configured CredentialRedactor of each secret and uuid it
 * adds, retires or removes. RecordingCredentialRedactor, named by CREDENTIAL_REDACTOR_CLASS, logs
 * those calls in a shared queue. The tests also cover reference counts per secret, and swapping a
 * credential in a Properties object for its uuid and back.
 */
package org.apache.spark.credentials

import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

import com.nortevik.spark.DatabricksSparkConf.SecretRedactor.CREDENTIAL_REDACTOR_CLASS
import com.nortevik.spark.LocalSpark

import org.apache.spark.{SparkContext, SparkException}
import org.apache.spark.credentials.CredentialContext._

/** A CredentialRedactor as a caller configures one; it records what it is told. */
class RecordingCredentialRedactor extends CredentialRedactor {
  import RecordingCredentialRedactor.calls
  override def addSecret(secret: String): Unit = calls.add(s"add $secret")
  override def retireSecret(secret: String): Unit = calls.add(s"retire $secret")
  override def removeSecret(secret: String): Unit = calls.add(s"remove $secret")
}

object RecordingCredentialRedactor {
  /**
   * Kept on the companion, since the redactor is built by reflection and the test never holds the
   * instance.
   */
  val calls = new ConcurrentLinkedQueue[String]()
}

class CredentialContextTest {
  private def withRedactor(body: SparkContext => Unit): Unit = {
    // Cleared before the context starts, so only this test's calls are seen.
    RecordingCredentialRedactor.calls.clear()
    LocalSpark.withSpark(
      CREDENTIAL_REDACTOR_CLASS.key -> classOf[RecordingCredentialRedactor].getName)(body)
  }

  private def calls = RecordingCredentialRedactor.calls.asScala.toSeq

  @Test def credentialsReachTasks(): Unit = withRedactor { sc =>
    val uuid = putCredential("job", "token-1")
    putInheritedProperty("user", "alice")
    val seen = sc.parallelize(1 to 4, 2)
      .map(_ => (getCredential("job"), getInheritedProperty("user"))).collect().distinct
    assertEquals(Seq((Some("token-1"), Some("alice"))), seen.toSeq)
    // Putting one credential tells the redactor the secret first, then its uuid.
    assertEquals(Seq("add token-1", s"add $uuid"), calls)
  }

  @Test def reputRemoveAndClear(): Unit = withRedactor { _ =>
    val first = putCredential("job", "token-2")
    // Putting the same secret again under the same key adds a new uuid and removes the old one,
    // keeping the secret's count at 1.
    val second = putCredential("job", "token-2")
    assertEquals(1L, credRefCount("token-2").get)
    assertEquals(Seq("add token-2", s"add $first", s"add $second", s"remove $first"), calls)
    assertEquals(Some("token-2"), getCredential("job"))

    // Removing the key brings the count to zero, so the secret is retired and its uuid removed.
    removeCredentialsForKeys(Seq("job"))
    assertEquals(None, getCredential("job"))
    assertEquals(Seq("retire token-2", s"remove $second"), calls.takeRight(2))
    assertFalse(credRefCount.contains("token-2"))

    putCredential("other", "token-3")
    putInheritedProperty("user", "bob")
    // clearLocalProperties drops credentials but keeps inherited properties.
    clearLocalProperties()
    assertEquals(None, getCredential("other"))
    assertEquals(Some("bob"), getInheritedProperty("user"))
  }

  @Test def resolveAndUnresolve(): Unit = {
    val props = new Properties()
    props.setProperty(makeCredentialKey("job"), "token-4")
    props.setProperty("plain", "value")
    // unresolveCredentials swaps each credential value in props for a uuid, in place, and returns
    // the uuids.
    val uuids = unresolveCredentials(props)
    assertEquals(uuids, Set(props.getProperty(makeCredentialKey("job"))))
    val resolved = resolveCredentials(props)
    // With a credential to resolve, a new Properties comes back; without one, the same object
    // does.
    assertNotSame(props, resolved)
    assertEquals("token-4", resolved.getProperty(makeCredentialKey("job")))
    assertEquals("value", resolved.getProperty("plain"))
    // Removes the stored uuids so they do not outlive this test.
    removeCredentials(uuids)
    val plain = new Properties()
    plain.setProperty("plain", "value")
    assertSame(plain, resolveCredentials(plain))
  }

  @Test def putCredentialNeedsASparkContext(): Unit = {
    // With no SparkContext running, putCredential throws a SparkException.
    assertThrows(classOf[SparkException], () => putCredential("job", "token-5"))
  }
}
