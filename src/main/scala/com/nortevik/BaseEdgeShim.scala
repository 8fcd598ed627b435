package com.nortevik

/** Tells which build of the runtime this is. */
object BaseEdgeShim {
  /** This library is the Spark client build. */
  def isSparkClientBuild(): Boolean = true
}
