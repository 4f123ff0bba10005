/*
 * Tests the codes-table print path from the drawing code up to the print sheet. The PdfNatives
 * shadow lets Robolectric finish a PdfDocument, and its written text lists each page's media box,
 * so pageCount can count the pages of any PDF the app writes. The first test checks that
 * CodesTablePainter's page count, the text it draws and the PDF from buildCodesPdf agree. The
 * second test drives the print sheet: it changes the table settings, saves through a
 * create-document request whose result the shadow activity feeds back, reopens the sheet to see
 * the settings kept, and expects the video export to report failure.
 */
package ir.sellalor.android.ui.raffledetail

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ir.sellalor.android.ServerTest
import ir.sellalor.android.core.print.CodesTablePainter
import ir.sellalor.android.core.print.PrintSettings
import ir.sellalor.android.data.model.CodeStatus
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.RaffleCode
import ir.sellalor.android.data.model.RaffleStatus
import ir.sellalor.android.loginByOtp
import ir.sellalor.android.mainActivityRule
import ir.sellalor.android.waitForText
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric has no PDF backend (PdfDocument's natives give a closed document), so this stands in
 * for it: pages are drawn on a real native canvas, and the file lists each finished page's size.
 */
@Implements(PdfDocument::class)
class PdfNatives {
    /**
     * The PdfDocument this shadow stands behind; nativeWriteTo reads its public page list to
     * describe each page.
     */
    @RealObject lateinit var real: PdfDocument

    /**
     * A fixed handle that is only passed back into the other shadowed natives, because no native
     * document is ever made.
     */
    @Implementation fun nativeCreateDocument(): Long = 1

    @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        // Writes a PDF header, then one page dictionary per finished page. For example, two A4
        // pages written in points give two lines that each hold MediaBox [0 0 595 842].
        out.write(("%PDF-1.4\n" + real.pages.joinToString("") { "<< /Type /Page /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>\n" }).toByteArray())
    }

    companion object {
        // PdfCanvas frees the native canvas when its page finishes; these are never freed twice.
        private val keep = mutableListOf<Canvas>()

        /**
         * Each page gets a fresh Canvas, backed by real drawing under NATIVE graphics mode; the
         * hidden getNativeCanvasWrapper method, reached by reflection, returns the native pointer
         * that becomes the page's canvas handle.
         */
        @Implementation @JvmStatic
        fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            Canvas().also { keep += it }.let { Canvas::class.java.getMethod("getNativeCanvasWrapper").invoke(it) as Long }
    }
}

/**
 * Counts only A4 portrait pages in points, so a page of any other size would not count.
 */
private fun pageCount(pdf: String) = Regex("""/Type /Page /MediaBox \[0 0 595 842]""").findAll(pdf).count()

/**
 * NATIVE graphics mode gives Canvas() a real backing, which PdfNatives needs when it hands out
 * page canvases.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfNatives::class])
class PrintTest : ServerTest() {
    @get:Rule
    val compose = mainActivityRule()

    @Test
    fun pdfHasOnePageForEachPainterPageWithTheBuyers() {
        val raffle = Raffle(1, "بهار", 100, 1, 100, RaffleStatus.Active, 1, 99, 1, null, 0)
        // Builds 100 codes where only number 7 is sold and carries a buyer name and mobile; every
        // other code is free with no buyer.
        val codes = (1..100).map { n ->
            val sold = n == 7
            RaffleCode(n.toLong(), n, sold, if (sold) CodeStatus.Sold else CodeStatus.Free, if (sold) "زهرا کریمی" else null,
                if (sold) "09121112233" else null, null, null, null, null, null)
        }
        // Two tables of 20 rows hold 40 codes per page, so 100 codes need ceil(100 / 40) = 3
        // pages, which the next assertion expects.
        val s = PrintSettings(groups = 2, rowsPerPage = 20)
        val painter = CodesTablePainter(compose.activity, raffle, s, codes)
        assertEquals(3, painter.pageCount)
        val texts = mutableListOf<String>()
        // A canvas that only records the strings passed to drawText. Page 0 holds code 7, so its
        // buyer's name must be among them.
        painter.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        }, 0)
        assertTrue("زهرا کریمی" in texts)

        // buildCodesPdf suspends, so runBlocking waits for it; the written result is read back as
        // text for the checks below.
        val pdf = runBlocking { buildCodesPdf(compose.activity, raffle, s, codes) }.readText()
        assertTrue(pdf.startsWith("%PDF"))
        // The PDF must have as many A4 pages as the painter reports.
        assertEquals(3, pageCount(pdf))
    }

    @Test
    fun printSheetSavesPdfKeepsSettingsAndReportsVideoFailure() {
        // Logs in as the owner, whose list shows the seeded raffle.
        compose.loginByOtp(server, "09120000002")
        compose.waitForText("قرعه‌کشی بهار")
        // The title itself: the card's middle holds its action buttons.
        compose.onAllNodesWithText("قرعه‌کشی بهار", useUnmergedTree = true)[0].performClick()
        // The print icon appears only once the raffle detail has loaded, so the test waits for it
        // before tapping.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("چاپ جدول کدها").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("چاپ جدول کدها").performClick()
        compose.waitForText("ذخیره PDF")

        // 3 tables of 35 rows: 999 codes make 10 pages, 10 × 1.5 + 9 × 0.45 + 1.1 ≈ 20 s of video.
        compose.onNodeWithText("۳").performScrollTo().performClick()
        compose.onNodeWithContentDescription("بیشتر: ردیف در هر صفحه").performScrollTo().performClick()
        // performScrollTo fails when no node has this exact text, so this line also asserts the
        // 20-second estimate.
        compose.onNodeWithText("مدت تقریبی ویدیو: ۲۰ ثانیه").performScrollTo()
        // Hiding the code and name columns leaves the last-4 column, which can't be hidden.
        val boxes = compose.onAllNodes(isToggleable())
        boxes[0].performScrollTo().performClick()
        boxes[1].performScrollTo().performClick()
        // With the other two columns off, the third checkbox must be disabled, so at least one
        // column always stays.
        boxes[2].assertIsNotEnabled()

        // Saving opens a create-document request; the wait covers the time it takes the sheet to
        // start that request.
        compose.onNodeWithText("ذخیره PDF").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        compose.waitUntil(20_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        // The request must be the Storage Access Framework's create-document action.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val uri = Uri.parse("content://docs/codes.pdf")
        val saved = ByteArrayOutputStream()
        // Writes to this URI go into the in-memory stream, so the saved bytes can be counted
        // afterwards.
        shadowOf(compose.activity.contentResolver).registerOutputStream(uri, saved)
        // Returning RESULT_OK with the URI is what lets the app write the PDF; the sheet closes
        // once writing is done.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(20_000) { compose.onAllNodesWithText("ذخیره PDF").fetchSemanticsNodes().isEmpty() }
        // Three tables of 35 rows put 105 codes on a page, so 999 codes fill ceil(999 / 105) = 10
        // pages.
        assertEquals(10, pageCount(saved.toString()))

        compose.onNodeWithContentDescription("چاپ جدول کدها").performClick()
        compose.waitForText("ذخیره PDF")
        // The reopened sheet still shows 35 rows and the locked third column, so the settings
        // outlive the sheet.
        compose.onNodeWithText("۳۵").performScrollTo()
        compose.onAllNodes(isToggleable())[2].assertIsNotEnabled()
        // Robolectric has no video encoder (MediaCodec gives no input surface): the sheet says so.
        compose.onNodeWithText("ذخیره ویدیو").performScrollTo().performClick()
        compose.waitForText("ساخت ویدیو ناموفق بود")
    }
}
