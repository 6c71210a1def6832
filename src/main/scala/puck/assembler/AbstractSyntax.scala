package puck.assembler

/**
  * The statements of a Puck assembly program.
  */
object AbstractSyntax {

  sealed trait Statement

  case class ObjectDirective(name: String) extends Statement

  /**
    * Imports the label name from the object from. The code refers to it as internalName.
    */
  case class ImportDirective(from: String, name: String, internalName: String) extends Statement

  /**
    * Sets register to a value (Left) or to the address of a label (Right).
    */
  case class Setw(register: Int, value: Either[Long, String]) extends Statement

  case class Call(register: Int, label: String) extends Statement

  case object Halt extends Statement
}
