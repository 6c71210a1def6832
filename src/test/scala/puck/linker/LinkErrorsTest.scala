/*
 * Feeds the linker object directories with missing symbols or objects and checks that it returns
 * false and logs a message for each case.
 */
package puck.linker

import org.junit.Assert._
import org.junit.Test
import puck.common.MessageLogger
import puck.common.ObjectFiles._
import puck.linker.LinkerTest._

class LinkErrorsTest {

  private def link(objectFile: String, dir: java.nio.file.Path, proc: Option[String] = None): Boolean =
    Linker(Linker.LinkerOptions(objectFile, proc, dir.toString, dir.resolve("out").toString))

  /**
   * MessageLogger keeps every earlier message, so this checks only that the text appears, not that
   * it is new.
   */
  private def assertLogged(message: String): Unit =
    assertTrue(MessageLogger.toString, MessageLogger.toString.contains(message))

  // One test, in order: once an error is logged, linking stops before resolving labels.
  @Test def linkErrorsAreLoggedAndFail(): Unit = {
    val wrongImports = mainObject.copy(importedLabel = List(Import("Lib", "nothing", List(2L)),
      Import("LinkerSymbols", "nomemory", List(8L))))
    assertFalse(link("Main.o", writeObjects(wrongImports, libObject), Some("start")))
    assertLogged("Lib does not export the symbol nothing")
    assertLogged("There is no linker-defined symbol named nomemory")
    assertLogged("Main does not export the symbol start")

    // Lib imports from Main, but only Lib.o is written, so the dependency is missing.
    assertFalse(link("Lib.o", writeObjects(libObject)))
    assertLogged("Could not find dependency Main")

    // The directory holds only Lib.o.
    assertFalse(link("Main.o", writeObjects(libObject)))
    assertLogged("Could not find specified object Main.o")
  }
}
