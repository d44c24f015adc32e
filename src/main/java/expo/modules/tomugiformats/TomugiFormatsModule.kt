package expo.modules.tomugiformats

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt
import me.zhanghai.android.libarchive.Archive
import me.zhanghai.android.libarchive.ArchiveEntry

class TomugiFormatsModule : Module() {
    // Serializes all PdfRenderer work.
    private val pdfLock = Any()

    // Expo hands file arguments over as file:// URLs; libarchive/PdfRenderer
    // want plain paths, so normalize them in one place.
    private fun toPath(p: String): String =
        if (p.startsWith("file://")) Uri.parse(p).path ?: p.removePrefix("file://") else p

    override fun definition() = ModuleDefinition {
        Name("TomugiFormats")

        AsyncFunction("archiveList") { path: String ->
            val out = ArrayList<String>()
            readArchive(toPath(path)) { archive, entry ->
                entryName(entry)?.let { name ->
                    if (isRegularFile(entry)) out.add(name)
                }
                // The current entry's data must be skipped before the next header can be read.
                // Returning true keeps iterating.
                Archive.readDataSkip(archive)
                true
            }
            out
        }

        // Both lists pair up by index, so their lengths must match before any work starts.
        AsyncFunction("archiveExtract") { path: String, names: List<String>, outPaths: List<String> ->
            if (names.size != outPaths.size) throw ArchiveReadException("names/outPaths length mismatch")

            val wanted = HashMap<String, String>()
            for (i in names.indices) {
                // With a repeated name, only its first output path is kept.
                wanted.putIfAbsent(names[i], toPath(outPaths[i]))
            }

            var written = 0
            readArchive(toPath(path)) { archive, entry ->
                val target = entryName(entry)?.let { name ->
                    if (isRegularFile(entry)) wanted.remove(name) else null
                }

                if (target == null) {
                    Archive.readDataSkip(archive)
                } else {
                    writeEntry(archive, File(target))
                    written++
                }

                // Reading stops once every requested name has been written. Names never found are
                // not an error; they are just left out of the returned count.
                wanted.isNotEmpty()
            }

            written
        }

        // CBZ packing. Pages are stored (no DEFLATE). The archive is built in a
        // sibling .part file and renamed into place. On failure the .part is
        // deleted and the error is rethrown as a ZipWriteException.
        AsyncFunction("zipCreate") { srcPaths: List<String>, entryNames: List<String>, dest: String ->
            if (srcPaths.size != entryNames.size) {
                throw ZipWriteException("srcPaths/entryNames length mismatch")
            }

            val out = File(toPath(dest))
            val tmp = File(out.path + ".part")
            try {
                out.parentFile?.mkdirs()
                ZipOutputStream(BufferedOutputStream(FileOutputStream(tmp), 1 shl 20)).use { zip ->
                    val buf = ByteArray(1 shl 20)
                    for (i in srcPaths.indices) {
                        val src = File(toPath(srcPaths[i]))
                        if (!src.isFile) throw ZipWriteException("missing page ${entryNames[i]}")

                        // STORED requires size and CRC in the header, so make
                        // one pass to checksum the page.
                        val crc = CRC32()
                        FileInputStream(src).use { input ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                crc.update(buf, 0, n)
                            }
                        }

                        // A STORED entry must have size, compressed size and CRC set before
                        // putNextEntry. The CRC comes from the first pass, so the page must not
                        // change between the two reads.
                        val entry = ZipEntry(entryNames[i])
                        entry.method = ZipEntry.STORED
                        entry.size = src.length()
                        entry.compressedSize = src.length()
                        entry.crc = crc.value
                        zip.putNextEntry(entry)
                        FileInputStream(src).use { input ->
                            input.copyTo(zip, 1 shl 20)
                        }
                        zip.closeEntry()
                    }
                }

                // Any existing file is removed first, so the rename replaces it instead of
                // failing.
                out.delete()
                if (!tmp.renameTo(out)) throw ZipWriteException("could not write ${out.name}")
            } catch (e: CodedException) {
                tmp.delete()
                throw e
            } catch (e: Exception) {
                tmp.delete()
                throw ZipWriteException(e.message ?: e.javaClass.simpleName)
            }
        }

        AsyncFunction("pdfPageCount") { path: String ->
            withPdf(toPath(path)) { it.pageCount }
        }

        AsyncFunction("pdfRenderPage") { path: String, index: Int, outPath: String, maxWidth: Int ->
            withPdf(toPath(path)) { renderer ->
                if (index < 0 || index >= renderer.pageCount) {
                    throw PdfReadException("page $index out of range")
                }

                renderer.openPage(index).use { page ->
                    val targetWidth = maxWidth.coerceIn(200, 4096)
                    // Scale to the clamped width. For example, a 612-wide page at maxWidth 1224
                    // gives a scale of 2.0, and a height of 792 becomes 1584. The floors of 1 avoid
                    // dividing by zero.
                    // Height is capped at 8192 so very tall pages cannot allocate an unbounded
                    // bitmap; the scale shrinks with it, so the page keeps its shape.
                    val scale = minOf(
                        targetWidth.toFloat() / page.width.coerceAtLeast(1),
                        8192f / page.height.coerceAtLeast(1),
                    )
                    val targetHeight = (page.height * scale).toInt().coerceIn(1, 8192)
                    val bitmap = Bitmap.createBitmap(
                        (page.width * scale).roundToInt().coerceAtLeast(1),
                        targetHeight,
                        Bitmap.Config.ARGB_8888,
                    )

                    try {
                        // JPEG has no alpha, so the bitmap is filled white before the page is
                        // drawn on it.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                        val out = File(toPath(outPath))
                        val tmp = File(out.path + ".part")
                        out.parentFile?.mkdirs()
                        FileOutputStream(tmp).use { stream ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                        }

                        if (!tmp.renameTo(out)) throw PdfReadException("could not write page")
                    } finally {
                        // Pixel memory is released even when rendering or writing throws.
                        bitmap.recycle()
                    }
                }
            }
        }
    }

    private fun <T> withPdf(path: String, block: (PdfRenderer) -> T): T {
        synchronized(pdfLock) {
            try {
                ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                    PdfRenderer(pfd).use { renderer -> return block(renderer) }
                }
            } catch (e: CodedException) {
                throw e
            } catch (e: Exception) {
                throw PdfReadException(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    // Iterate every entry of `path`. Return false to stop early.
    private fun readArchive(path: String, onEntry: (Long, Long) -> Boolean) {
        val archive = Archive.readNew()
        try {
            Archive.setCharset(archive, StandardCharsets.UTF_8.name().toByteArray(StandardCharsets.UTF_8))
            Archive.readSupportFilterAll(archive)
            Archive.readSupportFormatAll(archive)
            Archive.readOpenFileName(archive, path.toByteArray(StandardCharsets.UTF_8), 64 * 1024)

            var entry = Archive.readNextHeader(archive)
            // A zero header handle ends the loop, as does a false result from onEntry.
            while (entry != 0L && onEntry(archive, entry)) {
                entry = Archive.readNextHeader(archive)
            }
        } catch (e: CodedException) {
            throw e
        } catch (e: Exception) {
            throw ArchiveReadException(e.message ?: e.javaClass.simpleName)
        } finally {
            // A failure while freeing must not hide the exception already being thrown.
            try {
                Archive.free(archive)
            } catch (_: Exception) {
                // Failures while freeing the reader are ignored.
            }
        }
    }

    // Prefer libarchive's UTF-8 name; otherwise decode the raw name bytes as UTF-8.
    private fun entryName(entry: Long): String? =
        ArchiveEntry.pathnameUtf8(entry) ?: ArchiveEntry.pathname(entry)?.let { String(it, StandardCharsets.UTF_8) }

    // Entries without a file type are treated as regular files.
    private fun isRegularFile(entry: Long): Boolean =
        !ArchiveEntry.filetypeIsSet(entry) || ArchiveEntry.filetype(entry) == AE_IFREG

    // Decompresses the current entry straight into a sibling .part file through
    // its fd, then renames it into place.
    private fun writeEntry(archive: Long, out: File) {
        out.parentFile?.mkdirs()
        val tmp = File(out.path + ".part")
        // TRUNCATE clears any leftover .part file before the entry's data is written.
        ParcelFileDescriptor.open(
            tmp,
            ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
        ).use { fd ->
            Archive.readDataIntoFd(archive, fd.getFd())
        }
        if (!tmp.renameTo(out)) throw ArchiveReadException("could not write ${out.name}")
    }

    private companion object {
        // Regular-file type bits of an archive entry mode.
        const val AE_IFREG = 0x8000
    }
}
