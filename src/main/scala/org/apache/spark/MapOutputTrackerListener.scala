package org.apache.spark


import org.apache.spark.scheduler.MapStatus

/**
 * MapOutputTrackerListener notifies when mapOutputStatuses are updated
 */
private[spark] trait MapOutputTrackerListener {
  /** Get called when new mapOutput is added. */
  def mapOutputAdded(status: MapStatus): Unit

  /** Get called when old mapOutput is removed. */
  def mapOutputRemoved(status: MapStatus): Unit
}
