// Stand-in for android.graphics.pdf.PdfRenderer and its Page, whose SDK 35 code reaches native
// pdfium that Robolectric does not have: Robolectric shadows, registered in robolectric.properties,
// that hand on to Apache PDFBox. The document is read from the ParcelFileDescriptor; pages give
// their size in points, and render draws the page, scaled to the bitmap, into its pixels.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfBoxRenderer {
  @RealObject private lateinit var real: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  protected fun __constructor__(input: ParcelFileDescriptor) {
    // The descriptor stays open: its owner closes it.
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  protected fun getPageCount() = document.numberOfPages

  @Implementation
  protected fun openPage(index: Int): PdfRenderer.Page {
    require(index in 0 until document.numberOfPages) { "page $index is not in the document" }
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, real),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  @Implementation
  protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class PdfBoxPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  protected fun __constructor__(owner: PdfRenderer, index: Int) {
    document = Shadow.extract<PdfBoxRenderer>(owner).document
    this.index = index
  }

  @Implementation
  protected fun getIndex() = index

  @Implementation
  protected fun getWidth() = document.getPage(index).cropBox.width.toInt()

  @Implementation
  protected fun getHeight() = document.getPage(index).cropBox.height.toInt()

  @Implementation
  protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
    val w = destination.width
    val h = destination.height
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    // The page is cleared to the background before it is drawn.
    g.background = Color.WHITE
    PDFRenderer(document).renderPageToGraphics(index, g, w / getWidth().toFloat(), h / getHeight().toFloat())
    g.dispose()
    destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
  }

  @Implementation
  protected fun close() {}
}
