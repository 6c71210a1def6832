package puck.linker

import puck.assembler.Assembler
import puck.assembler.AbstractSyntax._
import puck.common._

import puck.common.ObjectFiles._

import java.io._

import java.nio.file._
import scala.collection.mutable

object Linker {

  /**
   * 1 << 25 is 33554432 bytes, so HighestAddress is 33554431, which the linker symbol lastmemory
   * resolves to.
   */
  val TargetRam: Long = 1 << 25
  val HighestAddress: Long = TargetRam - 1
  val LowestAddress: Long = 0

  private def generateStartupObject(mainObject: ObjectFile, allObjects: Map[String, ObjectFile], mainProcedure: String): Option[ObjectFile] = {
    val mainImport = ImportDirective(mainObject.objectName, mainProcedure, "_main")
    val stackbaseImport = ImportDirective("LinkerSymbols", "lastmemory", "_stackbase")

    object nextInitializationAlias {
      var index: Int = 0
      def apply(): String = {
        index += 1
        s"_init$index"
      }
    }
    
    // Each initialization entry gets a fresh alias (_init1, _init2, ...), so same-named init
    // labels from different objects don't collide in the startup object.
    val initImports = allObjects.toList.map(_._2).map(obj => obj.initializationAddresses.toList.map(init => ImportDirective(obj.objectName, init._1, nextInitializationAlias()))).fold(List[ImportDirective]()){_ ::: _}

    // The stack register is set before any initializer runs. All initializers are called before
    // main, and Halt follows main's return.
    val stackInitialization = List(Setw(31, Right("_stackbase")))
    val staticInitializations = initImports.map(i => Call(30, i.internalName))
    val mainCall = List(Call(30, mainImport.internalName))
    
    //Forcing "Startup" here is not so clean. Refactor later, please.
    val abstractSyntax = (ObjectDirective("Startup") :: stackbaseImport :: mainImport :: initImports ::: stackInitialization ::: staticInitializations ::: mainCall) :+ Halt

    Assembler.generateObjectFromAbstractSyntax(abstractSyntax)
  }

  def readAllObjects(objectPath: String, mainObjectPath: String): Option[(ObjectFile, Map[String, ObjectFile])] = {

    def searchObjectFile(name: String): Option[Path] = {
      // objectPath is concatenated directly, so it must end with a slash; apply guarantees this
      // through addSlashToPath.
      val inObjectPath = Paths.get(objectPath + name)
      Some(inObjectPath) filter {Files.exists(_)}
    }

    def searchObject(name: String): Option[Path] = {
      searchObjectFile(name + ".o")
    }

    def readAllDependencies(objectFile: ObjectFile) = {
      var objects = Map(objectFile.objectName -> objectFile)

      def readDependencyHelper(obj: ObjectFile) {
        val importedLabels: List[Import] = obj.importedLabel
        def importToDependency(imp: Import) = imp.from
        // LinkerSymbols are resolved by the linker itself, not read from an object.
        val dependencies: List[String] = importedLabels map importToDependency filter (_ != "LinkerSymbols")
        dependencies foreach readDependency
      }
      // A missing dependency is only logged and reading continues. The caller must check
      // MessageLogger.hasErrorHappened. Objects are keyed by objectName, and each is read once.
      def readDependency(dependency: String) {
        if (objects contains dependency)
          return
        val pathToDependency = searchObject(dependency)
        if (pathToDependency.isEmpty)
          MessageLogger.logError(s"Could not find dependency $dependency")
        else {
          val obj = ObjectFiles.parseObjectFile(new ByteArrayInputStream(Files.readAllBytes(pathToDependency.get)))
          objects += (obj.objectName -> obj)
          readDependencyHelper(obj)
        }
      }

      readDependencyHelper(objectFile)
      objects
    }

    val pathToMainObject = searchObjectFile(mainObjectPath)
    
    if (pathToMainObject.isEmpty) {
      MessageLogger.logError(s"Could not find specified object $mainObjectPath")
      return None
    }

    val mainObject = ObjectFiles.parseObjectFile(new ByteArrayInputStream(Files.readAllBytes(pathToMainObject.get)))

    Some((mainObject, readAllDependencies(mainObject)))
  }

  private def calculateOffsets(objects: List[ObjectFile]): Map[ObjectFile, Long] = {
    var offset = 0: Long
    val offsets = objects map { obj =>
      val previousOffset = offset
      offset += obj.code.length
      previousOffset
    }
    // I'm sure there must be a better way to remove duplicate keys...
    objects.zip(offsets).groupBy(_._1).map(_._2.head)
  }

  case class LinkerOptions(objectFile: String, startProcedure: Option[String], objectPath: String, outputPath: String) {
    override def toString(): String = {
      "Start procedure: " + startProcedure + " \nObject Path: " + objectPath + " \nOutput Path: " + outputPath
    }
  }

  private def addSlashToPath(path: String): String = if (path.endsWith("/")) path else path + "/"

  /**
    * Performs the link phase of the Compiler.
    *
    * apply will take the name of an objectfile and will look for it along the provided objectpath.
    * All dependencies of this main object file will be found in the objectpath aswell (otherwise linking fails).
    * Then a startup object file will be generated importing the procedure specified in startProcedure and sequencing the static
    * initialisations of all objectfiles that need it.
    * Then the startup object will be layouted first, followed by all other objects.
    * Then all internal and external labels will be resolved and the executable written to the output path (the
    * objectfile term is a slight misnomer, since its actually a Puck executable)
    */
  def apply(options: LinkerOptions): Boolean = {

    object CodeBuffer {
      private val codeBuffer = mutable.ArrayBuffer[Byte]()
      /**
       * Reads the 4 bytes starting at address. The address is truncated to Int.
       */
      def readWordFrom(address: Long): Long = PuckBinaryUtilities.getWord(new DataInputStream(new ByteArrayInputStream(codeBuffer.toArray.slice(address.toInt, address.toInt + 4))))
      /**
       * Overwrites in place, so the address must already be inside the buffer.
       */
      def writeWordTo(address: Long, word: Long): Unit = PuckBinaryUtilities.generateWord(word).zipWithIndex.foreach(a => codeBuffer(address.toInt + a._2) = a._1)
      def append(obj: ObjectFile): Unit = codeBuffer.appendAll(obj.code)
      def get: Array[Byte] = codeBuffer.toArray
      def length: Int = codeBuffer.length
    }

    val adjustedOptions = LinkerOptions(options.objectFile, Some(options.startProcedure getOrElse "main"), addSlashToPath(options.objectPath), addSlashToPath(options.outputPath))

    println("Linker invoked with the following options:")
    println(adjustedOptions)

    val objectResults = readAllObjects(adjustedOptions.objectPath, adjustedOptions.objectFile)

    if (objectResults.isEmpty)
      return false
    val (mainObject, dependencyObjects) = objectResults.get

     // The main object is added so that the startup object can import from it and so that it
     // receives an offset.
     val allObjects = dependencyObjects + (mainObject.objectName -> mainObject)
    val startupObject: Option[ObjectFile] = generateStartupObject(mainObject, allObjects, adjustedOptions.startProcedure.get)
    
    //TODO make stopping on an error a global thing
    if (MessageLogger.hasErrorHappened || startupObject.isEmpty)
      return false
     
    val objectsInOrder = startupObject.get :: (allObjects.toList map {_._2})
    val offsets = calculateOffsets(objectsInOrder)
    
    // Every object is appended before any patching. This makes writeWordTo addresses valid and
    // fixes CodeBuffer.length for firstmemory.
    objectsInOrder foreach CodeBuffer.append 

    //TODO Fix the crappy method and val names
    //TODO split this into functions for making it more elegant
    objectsInOrder foreach { obj =>
      def resolveAllInternalJumps {
        obj.internalAddressesOfJumpAdress foreach { internalAddress =>
          val offset = offsets(obj)
          // Stored jump targets are relative to the object. Adding its offset makes them absolute.
          // Each object must be patched exactly once, or the offset is added twice.
          CodeBuffer.writeWordTo(offset + internalAddress, CodeBuffer.readWordFrom(offset + internalAddress) + offset)
        }
      }
      def resolveAllExternalJumps {
        val offset = offsets(obj)
        obj.importedLabel foreach { imp: Import =>
          val absolute: Option[Long] = {
            if (imp.from == "LinkerSymbols") {
              def getLinkerSymbolsAddress(name: String): Option[Long] = {
                if (name == "firstmemory")
                  // This is the first byte after the whole linked image.
                  Some(CodeBuffer.length) //TODO find a clean solution for hardcoding this
                else if (name == "lastmemory")
                  Some(HighestAddress)
                else {
                  MessageLogger.logError(s"There is no linker-defined symbol named ${imp.name}.")
                  None
                }
              }
              getLinkerSymbolsAddress(imp.name)
              //TODO optimisation hook: if any linkersymbol can also be generated locally but those are duplicate code extra credit.
              //Obviously this will be extra credit, since its an optimisation (and a weird one at that)
            } else {
              def relative = {
                def tableToSearch =
                  // The startup object imports init procedures and the start procedure, which may
                  // be unexported. So it searches those tables instead of exportedLabels.
                  if (obj == startupObject.get) allObjects(imp.from).initializationAddresses ++ allObjects(imp.from).executableAddresses else allObjects(imp.from).exportedLabels

                val relative = tableToSearch.get(imp.name)
                if (relative.isEmpty)
                  MessageLogger.logError(s"${imp.from} does not export the symbol ${imp.name} imported in  ${obj.objectName}")
                relative
              }

              if (relative.isEmpty) None else Some(relative.get + offsets(allObjects(imp.from)))

            }
          }
          if (absolute.isEmpty)
            MessageLogger.logError(s"Unable to resolve imported symbol ${imp.name} from ${imp.from} in ${obj.objectName}")
          else
            // Occurrence positions are relative to the importing object, hence the offset.
            imp.occurences foreach { occurence => CodeBuffer.writeWordTo(offset + occurence, absolute.get) }
        }

      }
      resolveAllInternalJumps
      resolveAllExternalJumps
    }

    //TODO Better error output please
    if (MessageLogger.hasErrorHappened)
      return false

    //---------------------- Output the executable --------------------------

    val directory = new File(adjustedOptions.outputPath)
    directory.mkdirs //We want to create the directory to put the file in first, just to be sure
    // The file is named <object>.<startProcedure>.x.
    val outStream = new FileOutputStream(new File(directory, mainObject.objectName + "." + adjustedOptions.startProcedure.get + ".x"))
    // Layout: "PUCK" magic, then one word with the code length, then the code.
    try {
      outStream.write("PUCK".getBytes)
      outStream write PuckBinaryUtilities.generateWord(CodeBuffer.get.length).toArray
      outStream write CodeBuffer.get
    } finally outStream.close()
    true
  }
}
