// Stand-in for libarchive's Android binding (me.zhanghai.android.libarchive): the entry members
// that TomugiFormatsModule calls, over the entries that Archive reads with Commons Compress.
package me.zhanghai.android.libarchive

import org.apache.commons.compress.archivers.tar.TarArchiveEntry

object ArchiveEntry {
  @JvmStatic fun pathnameUtf8(entry: Long): String? = Archive.entries[entry]?.name

  @JvmStatic fun pathname(entry: Long): ByteArray? = pathnameUtf8(entry)?.toByteArray(Charsets.UTF_8)

  @JvmStatic fun filetypeIsSet(entry: Long) = Archive.entries.containsKey(entry)

  /** The file-type bits of the entry's mode: directory, symbolic link or regular file. */
  @JvmStatic fun filetype(entry: Long): Int {
    val e = Archive.entries[entry] ?: return 0
    return when {
      e.isDirectory -> 0x4000
      e is TarArchiveEntry && e.isSymbolicLink -> 0xA000
      else -> 0x8000
    }
  }
}
