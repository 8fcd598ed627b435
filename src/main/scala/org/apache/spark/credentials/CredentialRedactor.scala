package org.apache.spark.credentials

/**
 * Told of the credentials that the [[CredentialContext]] holds, so that it can redact them; the
 * class that SecretRedactor.CREDENTIAL_REDACTOR_CLASS names.
 */
trait CredentialRedactor {
  /** Starts redacting `secret`. */
  def addSecret(secret: String): Unit

  /** `secret` is a credential that no stored uuid refers to any more. */
  def retireSecret(secret: String): Unit

  /** Stops redacting the uuid `secret`. */
  def removeSecret(secret: String): Unit
}

/** Redacts nothing. */
object NoOpCredentialRedactor extends CredentialRedactor {
  override def addSecret(secret: String): Unit = {}

  override def retireSecret(secret: String): Unit = {}

  override def removeSecret(secret: String): Unit = {}
}
