// Stand-in for libarchive's Android binding (me.zhanghai.android.libarchive), whose AAR cannot be
// had here: the members that TomugiFormatsModule calls, handing on to Apache Commons Compress.
// Reads zip, 7z and tar (also gzip- or bzip2-compressed) in archive order; archives and entries are
// Long handles, and readNextHeader gives 0 after the last entry.
package me.zhanghai.android.libarchive

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.compress.archivers.ArchiveEntry as Entry

object Archive {
  private class Reader {
    var charset = "UTF-8"
    var next: () -> Entry? = { null }
    var data: InputStream = InputStream.nullInputStream()
    var source: Closeable? = null
    var entry = 0L
  }

  private val ids = AtomicLong()
  private val readers = ConcurrentHashMap<Long, Reader>()
  internal val entries = ConcurrentHashMap<Long, Entry>()

  @JvmStatic fun readNew(): Long = ids.incrementAndGet().also { readers[it] = Reader() }

  @JvmStatic fun setCharset(archive: Long, charset: ByteArray) {
    readers.getValue(archive).charset = String(charset, Charsets.UTF_8)
  }

  // Every filter and format below is always supported.
  @JvmStatic fun readSupportFilterAll(archive: Long) {}

  @JvmStatic fun readSupportFormatAll(archive: Long) {}

  @JvmStatic fun readOpenFileName(archive: Long, fileName: ByteArray, blockSize: Int) {
    val reader = readers.getValue(archive)
    val file = File(String(fileName, Charsets.UTF_8))
    var input: InputStream = BufferedInputStream(file.inputStream(), blockSize)
    try {
      input = try {
        BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(input))
      } catch (_: CompressorException) {
        input
      }
      if (ArchiveStreamFactory.detect(input) == ArchiveStreamFactory.SEVEN_Z) {
        input.close()
        val sevenZ = SevenZFile.builder().setFile(file).setCharset(reader.charset).get()
        reader.source = sevenZ
        reader.next = { sevenZ.nextEntry }
        reader.data = object : InputStream() {
          override fun read() = sevenZ.read()

          override fun read(b: ByteArray, off: Int, len: Int) = sevenZ.read(b, off, len)
        }
      } else {
        val stream: ArchiveInputStream<*> = ArchiveStreamFactory(reader.charset).createArchiveInputStream(input)
        reader.source = stream
        reader.next = { stream.nextEntry }
        reader.data = stream
      }
    } catch (e: Exception) {
      input.close()
      throw e
    }
  }

  @JvmStatic fun readNextHeader(archive: Long): Long {
    val reader = readers.getValue(archive)
    entries.remove(reader.entry)
    val entry = reader.next() ?: return 0L
    reader.entry = ids.incrementAndGet()
    entries[reader.entry] = entry
    return reader.entry
  }

  // Reading the next header skips whatever is left of the current entry.
  @JvmStatic fun readDataSkip(archive: Long) {}

  /** Writes the current entry's bytes to the open descriptor [fd]. */
  @JvmStatic fun readDataIntoFd(archive: Long, fd: Int) {
    FileOutputStream("/proc/self/fd/$fd").use { readers.getValue(archive).data.copyTo(it) }
  }

  @JvmStatic fun free(archive: Long) {
    val reader = readers.remove(archive) ?: return
    entries.remove(reader.entry)
    reader.source?.close()
  }
}
