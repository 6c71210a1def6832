package puck.common

import java.io.DataInputStream

/**
  * A set of functions for converting words and half words to byte lists, and reading structures from streams.
  */
object PuckBinaryUtilities {

  /**
    * Converts a string to a null-terminated byte list.
    * @param s The string to convert.
    * @return A list of bytes representing the string s.
    */
  def generateNullTerminatedString(s: String): List[Byte] = {
    // Uses the platform default charset. A zero byte inside s would end the string early when read
    // back.
    s.getBytes.toList ::: List[Byte](0)
  }

  /**
    * Converts an integer to a byte list. Inverse of getWord.
    * @param word The word to convert.
    * @return A byte list representing the word.
    */
  def generateWord(word: Long): List[Byte] = {
    // Big-endian, and only the low 32 bits are kept. For example, 0x01020304 gives 1, 2, 3, 4.
    List[Byte]((word >> 24).toByte, (word >> 16).toByte, (word >> 8).toByte, (word).toByte)
  }

  /**
    * Converts a half word to a byte list.
    * @param halfword The half word to convert.
    * @return A byte list containing the half word.
    */
  def generateHalfWord(halfword: Long): List[Byte] = {
    // Big-endian low 16 bits. For example, 0x1234 gives 0x12, 0x34.
    List[Byte]((halfword >> 8).toByte, (halfword).toByte)
  }

  /**
    * Reads a word from the stream (4 bytes). Inverse of generateWord.
    * @param stream Stream to read from.
    * @return The word read from the stream.
    */
  def getWord(stream: DataInputStream): Long = {
    var i: Long = 0
    for(_ <- 1 to 4) {
      // readUnsignedByte stops sign extension, and the bytes combine big-endian into 0 to 2^32-1.
      // Fewer than four bytes left throws EOFException.
      i = (i << 8) | stream.readUnsignedByte()
    }
    i
  }

  /**
    * Read a null terminated string from the stream. Inverse of generateNullTerminatedString.
    * @param stream Stream to read from.
    * @return The string read from the stream.
    */
  def getNullTerminatedString(stream: DataInputStream): String = {
    var readByte = stream.readByte()
    var string = ""
    // Reaching end of stream before a zero byte throws EOFException.
    while (readByte != 0) {
      string += readByte.toChar.toString
      readByte = stream.readByte()
    }
    string
  }

  /**
    * Reads n objects from the stream, using the given function.
    * @param stream The stream to read from.
    * @param f The function to use to read one object.
    * @param n The amount of objects to read.
    * @tparam T The type of the objects to read.
    * @return A list containing the objects that were read.
    */
  def getNTimes[T](stream: DataInputStream, f: DataInputStream => T, n: Long): List[T] = {
    if (n == 0) {
      Nil
    }
    else {
      val o = f(stream)
      // f runs before the recursive call, so the list keeps stream order. Each item adds one stack
      // frame, so very large n can overflow the stack.
      o :: getNTimes(stream, f, n-1)
    }
  }

  /**
    * Reads two consecutive objects from the stream.
    * @param stream The stream to read from.
    * @param a The function to use to read the first object.
    * @param b The function to use to read the second object.
    * @tparam A The type of the first object.
    * @tparam B The type of the second object.
    * @return A pair containing the read objects.
    */
  def getPair[A, B](stream: DataInputStream, a: DataInputStream => A, b: DataInputStream => B): (A, B) = {
    (a(stream), b(stream))
  }

  /**
    * Reads a table of items from the stream. A table begins with its size,
    * followed by the actual items. The size is not included in the list returned.
    * @param stream The stream to read from.
    * @param f The function to use to read one object.
    * @tparam T The type of objects to read.
    * @return A list containing the objects read.
    */
  def getTable[T](stream: DataInputStream, f: DataInputStream => T): List[T] = {
    // The count is an unsigned 32-bit word and comes before the items.
    val size = getWord(stream)
    getNTimes(stream, f, size)
  }

  /**
    * Reads a map from two consecutive function calls on the stream.
    * @param stream The stream to read from.
    * @param a The function to use to read the keys.
    * @param b The function to use to read the values.
    * @tparam A The type of the keys.
    * @tparam B The type of the values.
    * @return A map.
    */
  def getMap[A, B](stream: DataInputStream, a: DataInputStream => A, b: DataInputStream => B): Map[A, B] = {
    // groupBy keeps pairs in stream order, so v.head means the first value read wins when a key
    // appears more than once.
    getTable(stream, (x: DataInputStream) => getPair(x, a, b)).groupBy(_._1).map { case (k,v) => (k,v.head._2)}
  }
}
