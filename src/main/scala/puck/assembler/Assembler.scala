package puck.assembler

import puck.assembler.AbstractSyntax._
import puck.common.MessageLogger
import puck.common.ObjectFiles._
import puck.common.PuckBinaryUtilities._

import scala.collection.mutable

object Assembler {

  /**
    * Each instruction is a half word, the opcode in its high byte and the register in its low byte.
    * Setw and Call go on with one word. A label's word is written as 0, and its offset becomes an
    * occurrence of the import that names the label, for the linker to patch.
    */
  def generateObjectFromAbstractSyntax(statements: List[Statement]): Option[ObjectFile] = {
    val imports = statements collect { case i: ImportDirective => i }
    val objectName = statements collectFirst { case ObjectDirective(name) => name }
    val code = mutable.ArrayBuffer[Byte]()
    val occurences = mutable.Map[String, List[Long]]() withDefaultValue Nil
    var success = objectName.isDefined

    if (objectName.isEmpty)
      MessageLogger.logError("No object directive found")

    def labelWord(label: String): Long = {
      if (imports exists (_.internalName == label))
        occurences(label) = occurences(label) :+ code.length.toLong
      else {
        MessageLogger.logError(s"Undefined label $label")
        success = false
      }
      0
    }

    def instruction(opcode: Int, register: Int): Unit = code ++= generateHalfWord((opcode << 8) | register)

    statements foreach {
      case Halt => instruction(0x00, 0)
      case Setw(register, value) =>
        instruction(0x01, register)
        code ++= generateWord(value.fold(identity[Long], labelWord))
      case Call(register, label) =>
        instruction(0x02, register)
        code ++= generateWord(labelWord(label))
      case _ => ()
    }

    if (!success)
      return None
    val importTable = imports map { i => Import(i.from, i.name, occurences(i.internalName)) }
    Some(ObjectFile(objectName.get, Map(), importTable, Map(), Map(), Nil, code.toArray))
  }
}
