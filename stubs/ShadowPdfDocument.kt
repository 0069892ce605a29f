/* Stands in for the platform PDF writer, which Robolectric lacks: a small valid PDF whose pages keep only their text. */
package stubs

import android.graphics.pdf.PdfDocument
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<Triple<Float, Float, String>>>>()

    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeFinishPage(doc: Long) {}
    @Implementation protected fun nativeClose(doc: Long) {}

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = shadowOf(page.canvas) as ShadowLegacyCanvas
        // Only text drawn on the page canvas is kept, as position and string; shapes and bitmaps
        // are dropped, while the platform writer keeps all drawn content.
        pages += page.info to (0 until canvas.textHistoryCount).map {
            canvas.getDrawnTextEvent(it).let { e -> Triple(e.x, e.y, e.text) }
        }
        ReflectionHelpers.setField(page, "mCanvas", null)
        ReflectionHelpers.setField(real, "mCurrentPage", null)
    }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        // Each text is set in Helvetica at 9 points whatever its Paint held, unlike the platform
        // writer, which keeps the drawn size and typeface.
        val kids = pages.map { (info, texts) ->
            val body = texts.joinToString("\n") { (x, y, t) ->
                "BT /F1 9 Tf ${x} ${info.pageHeight - y} Td (${t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET"
            }
            objs += "<< /Length ${body.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$body\nendstream"
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objs.size} 0 R >>"
            "${objs.size} 0 R"
        }
        objs[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    }

    companion object {
        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1
    }
}
