/*
 * Lays out a raffle's codes, sorted by number, as a paged table on A4 canvas pages, with up to
 * three code groups per page placed side by side from right to left. The constructor works out all
 * geometry, row height and paints once from the print settings. Callers read pageCount and then
 * call draw for each index from 0 to pageCount minus 1. Each page gets rowPerCol × groups codes.
 * Every group band has its own header row and draws its columns from right to left, with cellText
 * choosing each cell's text from the code's sale status.
 */
package ir.sellalor.android.core.print

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import ir.sellalor.android.R
import ir.sellalor.android.core.util.fa
import ir.sellalor.android.core.util.faCode
import ir.sellalor.android.core.util.faDate
import ir.sellalor.android.data.model.CodeStatus
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.model.RaffleCode

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Paints the codes table onto A4-sized canvas pages, columns taken from
 * [PrintSettings] (order/visibility/title/weight). Codes are laid out in
 * up to three side-by-side groups, right to left.
 */
class CodesTablePainter(
    ctx: Context,
    private val raffle: Raffle,
    s: PrintSettings,
    codes: List<RaffleCode>,
) {
    /**
     * A4 size in points at 72 per inch.
     */
    val pageW = 595f; val pageH = 842f

    private val cols: List<PrintColumnCfg> = s.visibleCols
    private val sorted = codes.sortedBy { it.number }
    private val pad = raffle.codeDigits
    /**
     * The print time is taken once, when the painter is built, so every page shows the same
     * timestamp.
     */
    private val dateStr = faDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(Date()))

    private class CPaint(val text: Paint, val gray: Paint, val head: Paint)

    private val fontScale = s.fontScale
    private fun sc(sizePt: Float) = sizePt * fontScale

    private val groups = s.groups.coerceIn(1, 3)
    /**
     * Converts millimetres to points (mm × 72 / 25.4), so 10 mm gives about 28.35 pt, then clamps
     * the result between 8 pt and a third of the page width.
     */
    private val marginX = (s.sideMarginMm * 72f / 25.4f).coerceIn(8f, pageW / 3f)
    private val marginTop = 24f
    private val headerH = 62f

    private val fullW = pageW - 2 * marginX
    private val gutter = if (groups > 1) 14f else 0f
    /**
     * For example, 3 groups with 28.35 pt margins give fullW 538.3 and groupW (538.3 − 28) / 3 ≈
     * 170.1.
     */
    private val groupW = (fullW - gutter * (groups - 1)) / groups
    private val right = pageW - marginX
    private val left = marginX

    /**
     * Each column gets weight/sumW of the band, so four columns of weight 1 get a quarter each; if
     * the weights total less than 1, the columns leave part of the band empty.
     */
    private val sumW = cols.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(1f)
    private val colW = cols.map { groupW * it.weight / sumW }

    private val headTop = marginTop + headerH - 12
    private val rowPerCol = s.rowsPerPage.coerceIn(1, 80)
    private val maxSize = cols.maxOf { it.sizePt } * fontScale
    /**
     * The row height is the smaller of 2.2 × the largest font and the free height split over the
     * rows plus the header row. For 30 rows at 11 pt: headTop 74, (842 − 24 − 74) / 31 = 24.0
     * against 24.2, so the row height is 24.0.
     */
    private val rowH = minOf(maxSize * 2.2f, (pageH - 24 - headTop) / (rowPerCol + 1)).coerceAtLeast(6f)

    /**
     * Each column gets a black paint for sold rows, a gray one for unsold rows, and a bold one 0.5
     * pt larger for the header and sold code cells.
     */
    private val cp = cols.map { col ->
        val size = sc(col.sizePt)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = size; typeface = PrintFonts.typeface(ctx, col.fontId) }
        CPaint(
            text = text,
            gray = Paint(text).apply { color = Color.GRAY },
            head = Paint(text).apply { typeface = PrintFonts.typeface(ctx, col.fontId, bold = true); textSize = size + 0.5f },
        )
    }

    // Paging: each page fills rowPerCol × groups codes.
    private val chunks: List<List<RaffleCode>> = sorted.chunked(rowPerCol * groups)
    /**
     * This is zero when there are no codes.
     */
    val pageCount: Int get() = chunks.size

    private val fontRegular = ResourcesCompat.getFont(ctx, R.font.mikhak_regular) ?: Typeface.DEFAULT
    private val fontBold = ResourcesCompat.getFont(ctx, R.font.mikhak_bold) ?: fontRegular

    private val paintWhite = Paint().apply { color = Color.WHITE }
    private val paintTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = sc(17f); textAlign = Paint.Align.CENTER; typeface = fontBold }
    private val paintMeta = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = sc(9f); textAlign = Paint.Align.LEFT; typeface = fontRegular }
    private val paintLine = Paint().apply { color = Color.BLACK; strokeWidth = 0.8f }
    private val paintStroke = Paint().apply { color = Color.BLACK; strokeWidth = 0.8f; style = Paint.Style.STROKE }
    private val paintHeadBg = Paint().apply { color = Color.rgb(232, 232, 232) }

    /**
     * Removes one character at a time until the text plus "…" fits, and returns only "…" if
     * nothing fits.
     */
    private fun ellipsize(s: String, p: Paint, maxW: Float): String {
        if (p.measureText(s) <= maxW) return s
        var t = s
        while (t.isNotEmpty() && p.measureText(t + "…") > maxW) t = t.dropLast(1)
        return "$t…"
    }

    /**
     * Puts the text roughly at the row's vertical centre, but never so low that the descent goes
     * past the row's bottom.
     */
    private fun baseline(top: Float, h: Float, paint: Paint): Float =
        minOf(top + h / 2 + paint.textSize * 0.36f, top + h - paint.descent())

    /**
     * rightX is the column's right edge. Text sits 5 pt in from that edge, and the fit width is w
     * − 8.
     */
    private fun cell(canvas: Canvas, text: String, rightX: Float, w: Float, cy: Float, p: Paint, align: Paint.Align) {
        // Sets the shared paint's alignment on every call, so alignment left over from other
        // columns has no effect.
        p.textAlign = align
        val x = when (align) {
            Paint.Align.RIGHT -> rightX - 5f
            Paint.Align.LEFT -> rightX - w + 5f
            else -> rightX - w / 2f
        }
        canvas.drawText(ellipsize(text, p, w - 8f), x, cy, p)
    }

    private fun cellText(col: PrintColumnId, code: RaffleCode, sold: Boolean, reserved: Boolean): String = when (col) {
        PrintColumnId.Code -> faCode(code.number, pad)
        PrintColumnId.Name -> when {
            sold -> code.buyerDisplayName ?: code.buyerName ?: "—"
            reserved -> "-- در حال رزرو --"
            else -> "-- آزاد --"
        }
        // Shows a dash when the buyer's mobile number is missing or empty.
        PrintColumnId.Last4 -> if (sold) code.buyerMobile?.takeIf { it.isNotEmpty() }?.let { fa(it.takeLast(4)) } ?: "—" else "—"
        PrintColumnId.Mobile -> if (sold) fa(code.buyerMobile ?: "—") else "—"
    }

    /**
     * pageIndex must be below pageCount, because chunks is indexed directly.
     */
    fun draw(c: Canvas, pageIndex: Int) {
        val chunk = chunks[pageIndex]
        c.drawRect(0f, 0f, pageW, pageH, paintWhite)
        c.drawText(raffle.name, pageW / 2, marginTop + 16, paintTitle)
        c.drawText("پرینت: $dateStr", left, marginTop + 36, paintMeta)
        c.drawText("صفحه ${fa(pageIndex + 1)} از ${fa(chunks.size)}", right, marginTop + 36, Paint(paintMeta).apply { textAlign = Paint.Align.RIGHT })

        for (g in 0 until groups) {
            // Group g occupies the column band at RTL position g (right → left).
            val part = chunk.drop(rowPerCol * g).take(rowPerCol)
            val bandRight = right - g * (groupW + gutter)
            val bandLeft = bandRight - groupW

            // The header background is one row tall.
            c.drawRect(bandLeft, headTop, bandRight, headTop + rowH, paintHeadBg)
            var x = bandRight
            cols.forEachIndexed { i, col ->
                val w = colW[i]
                cell(c, col.title, x, w, baseline(headTop, rowH, cp[i].head), cp[i].head, if (col.id.center) Paint.Align.CENTER else Paint.Align.RIGHT)
                x -= w
            }
            var ry = headTop + rowH
            for (code in part) {
                val sold = code.status == CodeStatus.Sold
                val resv = code.status == CodeStatus.Reserved
                x = bandRight
                cols.forEachIndexed { i, col ->
                    val w = colW[i]
                    // Every unsold row is gray, while in sold rows the code column uses the bold
                    // paint.
                    val paint = if (!sold) cp[i].gray else if (col.id == PrintColumnId.Code) cp[i].head else cp[i].text
                    cell(c, cellText(col.id, code, sold, resv), x, w, baseline(ry, rowH, paint), paint, if (col.id.center) Paint.Align.CENTER else Paint.Align.RIGHT)
                    x -= w
                }
                c.drawLine(bandLeft, ry + rowH, bandRight, ry + rowH, paintLine)
                ry += rowH
            }
            // The border is drawn after the rows, so it ends at the last drawn row, which lets
            // short groups on the last page get a shorter box.
            c.drawRect(bandLeft, headTop, bandRight, ry, paintStroke)
            x = bandRight
            // Draws separators between columns only, because the outer border already covers the
            // leftmost edge.
            colW.dropLast(1).forEach { x -= it; c.drawLine(x, headTop, x, ry, paintLine) }
        }
    }
}
