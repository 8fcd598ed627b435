package com.nortevik.spark.advice

/**
 * Any implicit string conversion, such as logging or interpolation, throws unless an implementer
 * overrides toString.
 */
trait AdviceComponent {
  val componentType: String

  def toMap: Map[String, Any] = Map("componentType" -> componentType)

  override def toString(): String = {
    throw new NotImplementedError()
  }
}
