/*
 * Tests TomugiFormatsModule through Loaded by calling its jobs by name, as JS would, and checking
 * their results and rejections. The helpers build inputs in the app's files dir: a zip with a
 * directory entry and two files, and PDFs of given page heights. The tests check entry order,
 * which entries are skipped and which exception type each failure raises. They also check that a
 * failed write leaves neither the destination nor its ".part" file behind.
 */
package expo.modules.tomugiformats

import expo.modules.Loaded
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TomugiFormatsModuleTest {
  private val formats = Loaded("expo.modules.tomugiformats.TomugiFormatsModule")
  private val dir = RuntimeEnvironment.getApplication().filesDir
  /**
   * mapOf keeps insertion order, so b.txt comes before dir/a.txt; archiveList must return this
   * archive order, not a sorted one.
   */
  private val pages = mapOf("b.txt" to "bee", "dir/a.txt" to "ay")

  private fun file(name: String) = File(dir, name)

  /**
   * Always writes to in.zip and replaces it on every call; the "dir/" directory entry must not
   * show up in listings.
   */
  private fun zip(): File = file("in.zip").apply {
    ZipOutputStream(outputStream()).use { zip ->
      zip.putNextEntry(ZipEntry("dir/"))
      pages.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
    }
  }

  /**
   * Each page is 300 points wide and h tall. PDF y grows upward, so the box from y = h/2 to h and
   * x = 0 to 150 covers the top-left quarter.
   */
  private fun pdf(vararg heights: Float): File = file("in.pdf").apply {
    PDDocument().use { doc ->
      for (h in heights) {
        val page = PDPage(PDRectangle(300f, h))
        doc.addPage(page)
        // A dark box over the top-left quarter.
        PDPageContentStream(doc, page).use { it.setNonStrokingColor(0f, 0f, 0f); it.addRect(0f, h / 2, 150f, h / 2); it.fill() }
      }
      doc.save(this)
    }
  }

  @Test
  fun archiveListGivesRegularFilesInOrderForZipTarAnd7z() {
    val tgz = file("in.tgz")
    TarArchiveOutputStream(GzipCompressorOutputStream(tgz.outputStream())).use { tar ->
      tar.putArchiveEntry(TarArchiveEntry("dir/"))
      tar.closeArchiveEntry()
      pages.forEach { (name, text) ->
        tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
        tar.write(text.toByteArray())
        tar.closeArchiveEntry()
      }
    }
    val sevenZ = file("in.7z")
    SevenZOutputFile(sevenZ).use { out ->
      out.putArchiveEntry(out.createArchiveEntry(dir, "dir"))
      out.closeArchiveEntry()
      pages.forEach { (name, text) ->
        out.putArchiveEntry(out.createArchiveEntry(file("x").apply { writeText(text) }, name))
        out.write(text.toByteArray())
        out.closeArchiveEntry()
      }
    }
    for (archive in listOf(zip(), tgz, sevenZ)) {
      // The archive's name is the assertion message, so a failure shows which format broke; dir/
      // is absent from the expected list.
      assertEquals(archive.name, pages.keys.toList(), formats.await("archiveList", archive.path))
    }
  }

  @Test
  fun archiveListRejectsAFileThatIsNoArchive() {
    val text = file("notes.txt").apply { writeText("just some words, no archive here") }
    assertThrows(ArchiveReadException::class.java) { formats.await("archiveList", "file://" + text.path) }
  }

  @Test
  fun archiveExtractWritesEachNamedEntryAndSkipsUnknownNames() {
    val outs = listOf(file("out/a"), file("out/missing"))
    // Returns 1 because only dir/a.txt exists in the archive; nope.txt is skipped, and its output
    // file is never created.
    assertEquals(1, formats.await("archiveExtract", zip().path, listOf("dir/a.txt", "nope.txt"), outs.map { it.path }))
    assertArrayEquals("ay".toByteArray(), outs[0].readBytes())
    assertFalse(outs[1].exists())
    assertFalse(File(outs[0].path + ".part").exists())
  }

  @Test
  fun archiveExtractRejectsListsOfUnequalLengthAndWritesNothing() {
    val out = file("out/a")
    assertThrows(ArchiveReadException::class.java) {
      // Two names against one output path is rejected before anything is extracted, so out/a must
      // not exist.
      formats.await("archiveExtract", zip().path, listOf("dir/a.txt", "b.txt"), listOf(out.path))
    }
    assertFalse(out.exists())
  }

  @Test
  fun zipCreateStoresPagesInOrderAndReplacesTheDestination() {
    // The sources are listed as 2.jpg then 1.jpg, so the check at 286 proves that entries keep the
    // given order rather than being sorted.
    val srcs = listOf("2.jpg" to "second", "1.jpg" to "first").map { (name, text) -> file(name).apply { writeText(text) } }
    // Pre-filled with "old" so that the test sees the destination replaced, not appended to.
    val dest = file("book.cbz").apply { writeText("old") }
    formats.await("zipCreate", srcs.map { it.path }, listOf("p/2.jpg", "p/1.jpg"), dest.path)
    ZipFile(dest).use { zip ->
      val entries = zip.entries().toList()
      assertEquals(listOf("p/2.jpg", "p/1.jpg"), entries.map { it.name })
      // Every page is stored uncompressed.
      assertTrue(entries.all { it.method == ZipEntry.STORED })
      assertEquals("second", zip.getInputStream(entries[0]).reader().readText())
    }
    // archiveList reads the new cbz back in the order it was written.
    assertEquals(listOf("p/2.jpg", "p/1.jpg"), formats.await("archiveList", dest.path))
  }

  @Test
  fun zipCreateWithAMissingPageRejectsAndLeavesNoFile() {
    val dest = file("book.cbz")
    val page = file("1.jpg").apply { writeText("first") }
    assertThrows(ZipWriteException::class.java) {
      // The second page does not exist, so the job must reject mid-write and clean up both
      // book.cbz and book.cbz.part.
      formats.await("zipCreate", listOf(page.path, file("gone.jpg").path), listOf("1.jpg", "2.jpg"), dest.path)
    }
    assertFalse(dest.exists())
    assertFalse(File(dest.path + ".part").exists())
  }

  @Test
  fun pdfPageCountCountsThePages() {
    assertEquals(3, formats.await("pdfPageCount", pdf(400f, 400f, 200f).path))
  }

  @Test
  fun pdfRenderPageWritesAJpegOfThePageAtTheClampedWidth() {
    val out = file("page.jpg")
    // Index 1 is the second page, 300 by 400. The requested width of 50 comes out as 200, so the
    // height is 200 × 400 / 300 = 266.67, truncated to 266; index 0 would have given 133.
    formats.await("pdfRenderPage", pdf(200f, 400f).path, 1, out.path, 50)
    val image = ImageIO.read(out)
    assertEquals(200, image.width)
    assertEquals(266, image.height)
    // The infix "and" binds tighter than "<", so this tests the blue channel. (20, 20) lies in the
    // dark top-left box, and (180, 240) lies in the white bottom-right.
    assertTrue(image.getRGB(20, 20) and 0xff < 60)
    assertTrue(image.getRGB(180, 240) and 0xff > 200)
  }

  @Test
  fun pdfJobsRejectAnIndexOutOfRangeAndAFileThatIsNoPdf() {
    val doc = pdf(400f)
    // The document has one page, so index 1 is out of range.
    assertThrows(PdfReadException::class.java) { formats.await("pdfRenderPage", doc.path, 1, file("x.jpg").path, 800) }
    val text = file("notes.txt").apply { writeText("no pdf") }
    assertThrows(PdfReadException::class.java) { formats.await("pdfPageCount", text.path) }
  }
}
