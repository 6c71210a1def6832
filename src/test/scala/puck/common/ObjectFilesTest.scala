/*
 * Round-trips an object file through generateObjectFile and parseObjectFile, and checks that bytes
 * after the code are logged as corruption.
 */
package puck.common

import java.io.ByteArrayInputStream

import org.junit.Assert._
import org.junit.Test
import puck.common.ObjectFiles._

class ObjectFilesTest {

  private val objectFile = ObjectFile("Main", Map("value" -> 8L, "other" -> 0x01020304L),
    List(Import("Lib", "print", List(2L, 12L)), Import("LinkerSymbols", "firstmemory", List(20L))),
    Map("main" -> 0L), Map("init" -> 6L), List(16L), Array[Byte](1, 2, 3, -1, 0))

  @Test def writtenObjectIsReadBack(): Unit = {
    val read = parseObjectFile(new ByteArrayInputStream(generateObjectFile(objectFile)))
    // Arrays compare by reference inside case class equality, so code is nulled here and compared
    // by content on the next line.
    assertEquals(objectFile.copy(code = null), read.copy(code = null))
    assertArrayEquals(objectFile.code, read.code)
  }

  @Test def bytesAfterTheCodeAreLogged(): Unit = {
    parseObjectFile(new ByteArrayInputStream(generateObjectFile(objectFile) :+ 7.toByte))
    assertTrue(MessageLogger.toString.contains("Corrupted Object File"))
  }
}
