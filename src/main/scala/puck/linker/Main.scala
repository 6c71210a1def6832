/*
 * Parses command-line switches and one positional object file, then runs the linker with them.
 * Parsing stops at the first unknown switch or at a second positional argument, and a missing
 * object file or object path also marks it as failed. On success it builds LinkerOptions, with the
 * output path defaulting to ".", runs Linker, prints MessageLogger and reports the outcome.
 */
package puck.linker

import puck.common.MessageLogger

/**
  * Main object for the puck linker.
  */
object Main {

  def main(args: Array[String]): Unit = {
    var entryProc: Option[String] = None
    var objectPath: Option[String] = None
    var outputPath: Option[String] = None
    var objectFile: Option[String] = None

    var parsingSuccess: Boolean = true

    // A switch given as the last argument with no value, such as "-op" alone, does not match its
    // own case and is reported as unrecognized.
    def parseArguments(list: List[String]): Unit = list match {
      case "-op" :: path :: tail => {
        // Backslashes become forward slashes, so "a\b" is stored as "a/b".
        objectPath = Some(path.replace("\\", "/"))
        parseArguments(tail)
      }
      case "-proc" :: proc :: tail => {
        entryProc = Some(proc)
        parseArguments(tail)
      }
      case "-out" :: path :: tail => {
        outputPath = Some(path.replace("\\", "/"))
        parseArguments(tail)
      }
      case positioned :: tail => {
        if(positioned.startsWith("-")) {
          println(s"Unrecognized switch $positioned")
          // No recursive call here, so any arguments after this one are left unparsed.
          parsingSuccess = false
        }
        else if(objectFile.isEmpty) {
          objectFile = Some(positioned.replace("\\", "/"))
          parseArguments(tail)
        }
        else {
          println("Only one positioned argument is allowed.")
          parsingSuccess = false
        }
      }
      case Nil => ()
    }

    // Parse the arguments
    parseArguments(args.toList)

    // The object file and object path must be specified. If one isn't, parsing fails
    if(objectFile.isEmpty) {
      println("No object file specified")
      parsingSuccess = false
    }

    if(objectPath.isEmpty) {
      println("No object path specified")
      parsingSuccess = false
    }

    if(parsingSuccess) {
      // Run a linker with the given options.
      val options = Linker.LinkerOptions(objectFile.get, entryProc, objectPath.get, outputPath.getOrElse("."))
      val success = Linker(options)
      // MessageLogger is printed whether linking succeeded or failed.
      println(MessageLogger)

      if(success) {
        println("Linking succeeded")
      }
      else {
        println("Linking failed")
      }
    }
    else {
      println("Failed to parse command line correctly")
    }
  }
}
