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

/**
 * A component whose text is a template: each `${name}` placeholder is filled with the value of
 * that key in `values`.
 */
trait AdviceTextComponent extends AdviceComponent {
  val text: String
  val values: Map[String, String]

  /** The text with every placeholder that has a value filled in. */
  def renderedText: String = values.foldLeft(text) { case (rendered, (name, value)) =>
    rendered.replace("${" + name + "}", value)
  }

  override def toMap: Map[String, Any] = super.toMap + ("text" -> renderedText)
}

/** The title of an advice message. */
case class AdviceHeader(text: String) extends AdviceTextComponent {
  override val componentType: String = "header"
  override val values: Map[String, String] = Map.empty
}

/** The body of an advice message. */
case class AdviceText(text: String, values: Map[String, String] = Map.empty)
  extends AdviceTextComponent {
  override val componentType: String = "text"
}

/** A link to the documentation page at `path`. */
case class AdviceDocsLink(path: String) extends AdviceComponent {
  override val componentType: String = "docsLink"

  override def toMap: Map[String, Any] = super.toMap + ("path" -> path)
}
