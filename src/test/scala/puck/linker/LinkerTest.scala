/*
 * Links the Main and Lib fixtures through the command-line entry point, checks the executable's
 * header, startup code and patched words, and checks that bad command lines write nothing.
 */
package puck.linker

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.{Files, Path}

import org.junit.Assert._
import org.junit.Test
import puck.common.ObjectFiles._

/**
 * Main's offset list List(14L) marks the word 6 at bytes 14 to 17, which linking shifts by Main's
 * base.
 */
object LinkerTest {
  // The objects of examples/: Main and Lib import from each other.
  val mainObject = ObjectFile("Main", Map("message" -> 12L),
    List(Import("LinkerSymbols", "firstmemory", List(2L)), Import("Lib", "print", List(8L))),
    Map("main" -> 6L), Map("init" -> 0L), List(14L),
    Array[Byte](1, 1, 0, 0, 0, 0, 2, 30, 0, 0, 0, 0, 1, 2, 0, 0, 0, 6, 0, 0))
  val libObject = ObjectFile("Lib", Map("print" -> 6L), List(Import("Main", "message", List(8L))),
    Map(), Map("init" -> 0L), Nil, Array[Byte](1, 1, 0, 0, 0, 0, 2, 30, 0, 0, 0, 0, 0, 0))

  def writeObjects(objects: ObjectFile*): Path = {
    val dir = Files.createTempDirectory("puck")
    objects foreach { obj => Files.write(dir.resolve(obj.objectName + ".o"), generateObjectFile(obj)) }
    dir
  }

  /**
   * Captures what Main.main prints through Scala's Console and returns it as a string.
   */
  def runMain(args: String*): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { Main.main(args.toArray) }
    out.toString
  }
}

class LinkerTest {
  import LinkerTest._

  /**
   * Reads four big-endian bytes as unsigned; BigInt with sign 1 keeps a byte like -1 from making
   * it negative.
   */
  private def word(code: Array[Byte], at: Int): Long = BigInt(1, code.slice(at, at + 4)).toLong

  @Test def linksMainAndLibIntoAnExecutable(): Unit = {
    val dir = writeObjects(mainObject, libObject)
    val output = runMain("-op", dir.toString, "-out", dir.resolve("out").toString, "Main.o")
    assertTrue(output, output.contains("Linking succeeded"))

    val executable = Files.readAllBytes(dir.resolve("out/Main.main.x"))
    assertEquals("PUCK", new String(executable.take(4)))
    // After PUCK, four bytes hold the code length, so code starts at byte 8.
    val code = executable.drop(8)
    assertEquals(code.length.toLong, word(executable, 4))
    // Startup (26 bytes), then Main at 26, then Lib at 46: 60 bytes in all.
    assertArrayEquals(Array[Byte](1, 31, 1, -1, -1, -1, 2, 30, 0, 0, 0, 26, 2, 30, 0, 0, 0, 46,
      2, 30, 0, 0, 0, 32, 0, 0), code.take(26))
    // The startup calls 26 and 46, the init entries of Main and Lib, then 32, Main's main at 6
    // plus 26; firstmemory patches to 60, the first byte past all code.
    assertEquals(60L, word(code, 26 + 2))      // firstmemory
    assertEquals(46L + 6, word(code, 26 + 8))  // Lib.print in Main
    assertEquals(26L + 6, word(code, 26 + 14)) // Main's internal jump
    assertEquals(26L + 12, word(code, 46 + 8)) // Main.message in Lib
  }

  @Test def commandLineMistakesWriteNothing(): Unit = {
    val dir = writeObjects(mainObject, libObject)
    val out = dir.resolve("out").toString
    List(
      List("-op", dir.toString, "-out", out) -> "No object file specified",
      List("-out", out, "Main.o") -> "No object path specified",
      List("-op", dir.toString, "-out", out, "-x", "Main.o") -> "Unrecognized switch -x",
      List("-op", dir.toString, "-out", out, "Main.o", "Lib.o") -> "Only one positioned argument is allowed."
    ) foreach { case (args, message) =>
      val output = runMain(args: _*)
      assertTrue(output, output.contains(message) && output.contains("Failed to parse command line correctly"))
      // Each case fails at parsing, so no out directory may appear.
      assertFalse(new File(out).exists)
    }
  }
}
