/*
 * Builds an MP4 in the app cache that shows each page of a raffle's code table as a paper sheet on
 * a dark gradient, holds it, then throws it up and off screen to reveal the next page. generate
 * fetches the codes, builds a CodesTablePainter, names the output file and drives a
 * PaperVideoEncoder through start, renderVideo, finish and release in that order. renderVideo
 * turns each page into a bitmap texture and submits frames as lists of quads built by paperQuad,
 * keeping at most the background and two page textures alive at once. restOf fixes each page's
 * resting place, so a page sits at the same spot in every frame that shows it.
 */
package ir.sellalor.android.core.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log
import ir.sellalor.android.core.print.CodesTablePainter
import ir.sellalor.android.core.print.PrintSettings
import ir.sellalor.android.data.model.Raffle
import ir.sellalor.android.data.raffle.RaffleApi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ویدیوی کدهای رافل: هر صفحهٔ جدولِ کدها مثل یک کاغذ روی زمینه نمایش داده می‌شود
 * و برای رفتن به صفحهٔ بعد به بالا پرت می‌شود. خروجی با [PaperVideoEncoder] ساخته می‌شود.
 */
object CodesVideoGenerator {

    private const val VIDEO_W = 1080
    private const val VIDEO_H = 1920
    private const val FPS = 30
    /**
     * PAPER_SCREEN_W is the on-screen width of the whole page bitmap including its shadow margin,
     * while PAPER_PX_W is the page width in bitmap pixels without it; SHADOW_M is the margin added
     * on each side.
     */
    private const val PAPER_SCREEN_W = 1004.4f
    private const val PAPER_PX_W = 1240
    private const val SHADOW_M = 80
    const val TRANSITION_SEC = 0.45f
    const val INTRO_SEC = 0.4f
    const val OUTRO_SEC = 0.7f

    /** زمانِ تقریبی ویدیو به ثانیه. */
    fun estimateSec(pageCount: Int, holdSec: Float): Float =
        pageCount * holdSec + (pageCount - 1).coerceAtLeast(0) * TRANSITION_SEC + INTRO_SEC + OUTRO_SEC

    /**
     * Runs on the IO dispatcher and turns every failure, including an empty code list or a painter
     * with no pages, into a failed Result that is also logged.
     */
    suspend fun generate(
        ctx: Context,
        raffle: Raffle,
        s: PrintSettings,
        holdSec: Float,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val codes = RaffleApi.allCodes(raffle.id, raffle.capacity)
            if (codes.isEmpty()) error("کدی برای ساخت ویدیو وجود ندارد")
            val painter = CodesTablePainter(ctx, raffle, s, codes)
            if (painter.pageCount == 0) error("کدی برای ساخت ویدیو وجود ندارد")

            val dir = File(ctx.cacheDir, "videos").apply { mkdirs() }
            val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
            // Characters that are not allowed in file names, plus newlines and tabs, become
            // spaces; a name that ends up blank falls back to "codes".
            val safe = raffle.name.replace(Regex("""[\\/:*?"<>|\n\r\t]"""), " ").trim().ifBlank { "codes" }
            val out = File(dir, "codes-video-$safe-$stamp.mp4")

            val enc = PaperVideoEncoder(out, VIDEO_W, VIDEO_H, FPS)
            // release runs even when rendering throws, while finish is reached only after every
            // frame was submitted.
            try {
                enc.start()
                renderVideo(enc, ctx, painter, holdSec.coerceIn(0.4f, 5f))
                enc.finish()
            } finally {
                enc.release()
            }
            out
        }.onFailure { Log.e("CodesVideo", "video build failed", it) }
    }

    private class Rest(val cx: Float, val cy: Float, val rot: Float)

    /** وضعیتِ استراحتِ هر کاغذ: هارمونیک‌های ناسازگار، فقط تابعی از شمارهٔ صفحه. */
    private fun restOf(i: Int): Rest {
        val f = i.toFloat()
        return Rest(
            cx = 540f + 13f * sin(2.9f * f),
            cy = 960f + 9f * cos(1.3f * f),
            rot = 1.15f * sin(1.7f * f),
        )
    }

    /**
     * The bitmap is recycled right after upload, so callers must not touch it again.
     */
    private fun uploadBmp(enc: PaperVideoEncoder, bmp: Bitmap): Int {
        val t = enc.uploadTexture(bmp)
        bmp.recycle()
        return t
    }

    private fun renderVideo(
        enc: PaperVideoEncoder,
        ctx: Context,
        painter: CodesTablePainter,
        holdSec: Float,
    ) {
        val n = painter.pageCount
        val bgTex = uploadBmp(enc, backgroundBitmap())
        val bgQuad = PaperVideoEncoder.Quad(bgTex, VIDEO_W / 2f, VIDEO_H / 2f, VIDEO_W.toFloat(), VIDEO_H.toFloat())

        // Example: a 620-wide page gives s = 2; an 877-high page then becomes 1754 px, the bitmap
        // 1400 × 1914, and paperScreenH = 1914 × 1004.4 / 1400 ≈ 1373.2.
        val s = PAPER_PX_W.toFloat() / painter.pageW
        // ارتفاعِ کاغذ روی ویدیو، با همان نسبتِ بیت‌مپِ صفحه (همراهِ حاشیهٔ سایه).
        val paperScreenH = ((painter.pageH * s).roundToInt() + 2 * SHADOW_M) * PAPER_SCREEN_W / (PAPER_PX_W + 2 * SHADOW_M)

        // At 30 fps these give 12 intro, 14 throw (13.5 rounds up) and 21 outro frames; the lower
        // bound of 1 keeps the progress divisions below from dividing by zero.
        val introFrames = (INTRO_SEC * FPS).roundToInt().coerceAtLeast(1)
        val holdFrames = (holdSec * FPS).roundToInt().coerceAtLeast(1)
        val throwFrames = (TRANSITION_SEC * FPS).roundToInt().coerceAtLeast(1)
        val outroFrames = (OUTRO_SEC * FPS).roundToInt().coerceAtLeast(1)

        // -1 means no texture is held.
        var contentTex = -1
        var inTex = -1
        try {
            for (page in 0 until n) {
                // Only the first page is uploaded here; every later page arrives through the inTex
                // handoff at the end of a throw.
                if (contentTex < 0) contentTex = uploadBmp(enc, renderPage(ctx, painter, page))
                if (page == 0) {
                    for (f in 1..introFrames) {
                        val p = f / introFrames.toFloat()
                        // Ease-out: scale shrinks from 1.05 to 1 while alpha rises from 0,
                        // reaching exactly 1 on the last intro frame.
                        val e = 1f - (1f - p) * (1f - p)
                        enc.submitFrame(
                            listOf(
                                bgQuad,
                                paperQuad(PAPER_SCREEN_W, paperScreenH, contentTex, page, scale = 1.05f - 0.05f * e, alpha = e),
                            )
                        )
                    }
                }
                for (f in 0 until holdFrames) {
                    enc.submitFrame(
                        listOf(bgQuad, paperQuad(PAPER_SCREEN_W, paperScreenH, contentTex, page))
                    )
                }
                if (page < n - 1) {
                    // The incoming page is listed before the thrown page, so it is drawn
                    // underneath.
                    inTex = uploadBmp(enc, renderPage(ctx, painter, page + 1))
                    // صفحهٔ بعد ساکن زیر است و صفحهٔ فعلی به بالا پرت می‌شود و محو می‌شود.
                    for (f in 1..throwFrames) {
                        val p = f / throwFrames.toFloat()
                        // Quadratic ease-in. Alpha stays 1 until p = 0.65, then falls linearly to
                        // 0 at p = 1. Lifting by 960 + paperScreenH carries the paper past the top
                        // edge.
                        val e = p * p
                        enc.submitFrame(
                            listOf(
                                bgQuad,
                                paperQuad(PAPER_SCREEN_W, paperScreenH, inTex, page + 1),
                                paperQuad(
                                    PAPER_SCREEN_W, paperScreenH, contentTex, page,
                                    dx = 80f * e, dy = -(960f + paperScreenH) * e,
                                    rot = 8f * e, alpha = if (p > 0.65f) (1f - p) / 0.35f else 1f,
                                ),
                            )
                        )
                    }
                    // The old page texture is freed before the handoff, and clearing inTex stops
                    // the finally block from deleting the same texture twice.
                    enc.deleteTexture(contentTex)
                    contentTex = inTex
                    inTex = -1
                } else {
                    // The last page gets a longer still hold instead of a throw.
                    for (f in 0 until outroFrames) {
                        enc.submitFrame(
                            listOf(bgQuad, paperQuad(PAPER_SCREEN_W, paperScreenH, contentTex, page))
                        )
                    }
                }
            }
        } finally {
            enc.deleteTexture(contentTex)
            enc.deleteTexture(inTex)
            enc.deleteTexture(bgTex)
        }
    }

    private fun paperQuad(
        w: Float, h: Float, tex: Int, page: Int,
        dx: Float = 0f, dy: Float = 0f, rot: Float = 0f, scale: Float = 1f, alpha: Float = 1f,
    ): PaperVideoEncoder.Quad {
        // Offsets and rotation are added to the page's rest state, so every animation starts from
        // and returns to restOf.
        val r = restOf(page)
        return PaperVideoEncoder.Quad(tex, r.cx + dx, r.cy + dy, w * scale, h * scale, r.rot + rot, alpha)
    }

    private fun renderPage(ctx: Context, painter: CodesTablePainter, index: Int): Bitmap {
        val s = PAPER_PX_W.toFloat() / painter.pageW
        val pageH = (painter.pageH * s).roundToInt()
        val pad = SHADOW_M
        val shadowPx = 12
        val w = PAPER_PX_W + 2 * pad
        val h = pageH + 2 * pad
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x96000000.toInt()
            maskFilter = BlurMaskFilter(30f, BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow is a 30 px blurred translucent black rectangle shifted 12 px down, so after
        // the page is drawn on top it shows mainly below the paper; the 80 px margin leaves room
        // for the blur.
        c.drawRect(pad.toFloat(), (pad + shadowPx).toFloat(), (pad + PAPER_PX_W).toFloat(), (pad + shadowPx).toFloat() + pageH, shadowPaint)

        c.translate(pad.toFloat(), pad.toFloat())
        c.scale(s, s)
        painter.draw(c, index)
        return bmp
    }

    /**
     * An 8 × 512 vertical gradient, lighter at the top and darker at the bottom, is enough because
     * the colour varies only vertically; the background quad stretches it over the full 1080 ×
     * 1920 frame.
     */
    private fun backgroundBitmap(): Bitmap {
        val w = 8
        val h = 512
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint().apply {
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                Color.rgb(62, 67, 74), Color.rgb(30, 33, 38),
                Shader.TileMode.CLAMP,
            )
        }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        return bmp
    }
}
