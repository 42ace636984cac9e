// STAND-IN for android.graphics.pdf.PdfDocument, which is native and does not run under
// Robolectric: pages draw on Robolectric's default canvas, and writeTo writes the texts that each
// page drew, in drawing order, as UTF-8 text (pages apart by a form feed). It renders nothing.
package com.alvobex.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<List<String>>()
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        val texts = mutableListOf<String>().also { pages += it }
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
                super.drawText(text, x, y, paint)
            }
        }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = check(!closed) { "document is closed!" }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        out.write(pages.joinToString("\u000c") { it.joinToString("\n", postfix = "\n") }.toByteArray())
    }

    @Implementation
    fun close() { closed = true }
}
