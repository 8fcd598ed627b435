/*
 * Holds a small immutable record pairing two counts of bytes read.
 */
package org.apache.spark.deploy

/**
 * Being a case class, two instances with equal counts compare equal.
 */
private[spark] case class FileSystemReadStats(bytesRead: Long, bytesReadEC: Long)
