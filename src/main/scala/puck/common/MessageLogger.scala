package puck.common

/**
  * Collects the errors of a run. Once an error is logged, hasErrorHappened stays true.
  */
object MessageLogger {

  private var messages = List[String]()

  def logError(message: String): Unit = messages = messages :+ message

  def hasErrorHappened: Boolean = messages.nonEmpty

  override def toString: String = messages.mkString("\n")
}
