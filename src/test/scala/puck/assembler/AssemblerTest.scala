/*
 * Checks that the assembler turns statements into code bytes and import occurrences, and that an
 * undefined label yields no object.
 */
package puck.assembler

import org.junit.Assert._
import org.junit.Test
import puck.assembler.AbstractSyntax._
import puck.common.MessageLogger
import puck.common.ObjectFiles.Import

class AssemblerTest {

  @Test def statementsBecomeCodeAndImportOccurences(): Unit = {
    val obj = Assembler.generateObjectFromAbstractSyntax(List(ObjectDirective("S"),
      ImportDirective("LinkerSymbols", "lastmemory", "_sb"), ImportDirective("M", "main", "_main"),
      Setw(31, Right("_sb")), Call(30, "_main"), Halt)).get
    assertEquals("S", obj.objectName)
    // Setw 31 gives bytes 1, 0x1f and a zero word at 2; Call 30 gives 2, 0x1e and a zero word at
    // 8; Halt ends with two zero bytes.
    assertArrayEquals(Array[Byte](1, 0x1f, 0, 0, 0, 0, 2, 0x1e, 0, 0, 0, 0, 0, 0), obj.code)
    assertEquals(List(Import("LinkerSymbols", "lastmemory", List(2L)), Import("M", "main", List(8L))), obj.importedLabel)
  }

  @Test def undefinedLabelGivesNoObject(): Unit = {
    assertEquals(None, Assembler.generateObjectFromAbstractSyntax(List(ObjectDirective("S"), Call(30, "_nowhere"))))
    assertTrue(MessageLogger.toString.contains("_nowhere"))
  }
}
