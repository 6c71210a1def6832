/*
 * Reads and writes a binary object-file layout: a null-terminated object name, then counted tables
 * of exported labels, imports, executable addresses, initialization addresses and internal jump
 * addresses, then a length word and the raw code bytes. parseObjectFile pulls each section off one
 * DataInputStream in that fixed order with the readers from PuckBinaryUtilities.
 * generateObjectFile concatenates byte lists in the same order, so any section change must be made
 * on both sides. Every table is written as a count word taken from the collection's size, followed
 * by its entries.
 */
package puck.common

import java.io._

import puck.common.PuckBinaryUtilities._

import scala.collection.immutable.Map

object ObjectFiles {

  /**
   * One imported label: the object it comes from, its name, and the word values listed as its
   * occurrences.
   */
  case class Import
  (
    from : String,
    name : String,
    occurences : List[Long]
  )

  case class ObjectFile
  (
    objectName : String,
    exportedLabels : Map[String, Long],
    importedLabel : List[Import],
    executableAddresses : Map[String, Long],
    initializationAddresses : Map[String, Long],
    internalAddressesOfJumpAdress : List[Long],
    code : Array[Byte]
    ) {

  }

  def parseObjectFile(inputStream: InputStream) : ObjectFile = {
    val stream = new DataInputStream(inputStream)
    val name = getNullTerminatedString(stream)
    val exports = getNamedAddressMap(stream)
    val imports = getImportTable(stream)
    val executables = getNamedAddressMap(stream)
    val initializations = getNamedAddressMap(stream)
    val internalJumps = getInternalJumpTable(stream)
    val code = getCodeSegment(stream)
    // Leftover bytes only log an error; the parsed ObjectFile is still returned.
    if(stream.available() != 0) MessageLogger.logError("Corrupted Object File. File ended unexpectedly")
    ObjectFile(name, exports, imports, executables, initializations, internalJumps, code)
  }

  def generateObjectFile(objectFile: ObjectFile) : Array[Byte] = {
    val objectName = generateNullTerminatedString(objectFile.objectName)
    val exportTable : List[Byte] = generateAddressTable(objectFile.exportedLabels)
    val executableTable : List[Byte] = generateAddressTable(objectFile.executableAddresses)
    val initializationTable : List[Byte] = generateAddressTable(objectFile.initializationAddresses)
    val importTable : List[Byte] = generateImportTable(objectFile.importedLabel)
    val internalJumpTable = generateInternalJumpTable(objectFile.internalAddressesOfJumpAdress)
    val codeSegmentSize = generateWord(objectFile.code.length)
    // Same section order as read by parseObjectFile
    (objectName ::: exportTable ::: importTable ::: executableTable ::: initializationTable ::: internalJumpTable ::: codeSegmentSize).toArray ++ objectFile.code
  }

  private def getNamedAddress(stream: DataInputStream) : (String, Long) = getPair(stream, getNullTerminatedString, getWord)

  /**
   * Scala evaluates arguments left to right, so this reads from, then name, then a count word,
   * then that many words, matching generateImportTable's byte order.
   */
  private def getImportEntry(stream: DataInputStream) : Import = Import(getNullTerminatedString(stream), getNullTerminatedString(stream), getNTimes(stream, getWord, getWord(stream)))

  private def getNamedAddressTable(stream: DataInputStream) : List[(String, Long)] = getTable(stream, getNamedAddress)

  private def getNamedAddressMap(stream: DataInputStream) = getMap(stream, getNullTerminatedString, getWord)

  private def getImportTable(stream: DataInputStream) : List[Import] = getTable(stream, getImportEntry)

  private def getInternalJumpTable(stream: DataInputStream) = {
    getTable(stream, getWord)
  }

  private def getCodeSegment(stream: DataInputStream): Array[Byte] = {
    val size = getWord(stream)
    // The length word is truncated with toInt; readFully throws EOFException if the stream holds
    // fewer bytes than that length.
    val code = new Array[Byte](size.toInt)
    stream.readFully(code)
    code
  }

  /**
   * Entries come out in the Map's iteration order, which is harmless because parsing rebuilds a
   * Map. For example, an empty map yields only the count word for 0, and Map("a" -> 5) yields the
   * count word for 1, the terminated bytes of "a", then the word for 5.
   */
  private def generateAddressTable(table: Map[String, Long]): List[Byte] = {
    val sizeWord = generateWord(table.size)
    sizeWord ::: table.map{
      t =>
        val nameBytes = generateNullTerminatedString(t._1)
        val addressBytes = generateWord(t._2)
        nameBytes ::: addressBytes
    }.fold(List[Byte]())((a,b) => a ::: b)
  }

  private def generateImportTable(table: List[Import]): List[Byte] = {
    val sizeWord = generateWord(table.size)
    sizeWord ::: table.map {
      entry =>
        val fromBytes = generateNullTerminatedString(entry.from)
        val nameBytes = generateNullTerminatedString(entry.name)
        val countWord = generateWord(entry.occurences.size)
        // Each occurrence becomes one word, and the words are appended in list order.
        val occurencesBytes = entry.occurences.map(generateWord(_)).fold(List[Byte]())((a,b) => a ::: b)
        fromBytes ::: nameBytes ::: countWord ::: occurencesBytes
    }.fold(List[Byte]())((a,b) => a ::: b)
  }

  /**
   * For example, List(3, 7) becomes the count word for 2 followed by the words for 3 and 7.
   */
  private def generateInternalJumpTable(table: List[Long]) : List[Byte] = {
    val sizeWord = generateWord(table.size)
    sizeWord ::: table.map(generateWord(_)).fold(List[Byte]())((a, b) => a ::: b)
  }

}
