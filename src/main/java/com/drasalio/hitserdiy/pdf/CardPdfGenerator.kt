/*
 * Turns a list of cards into a duplex-ready PDF. generate splits the cards into page-sized batches
 * and draws a front page of QR codes, then a back page of text, for each batch. Both sides place
 * cards through cellRect, and the back side asks for mirrored columns. Every text line goes
 * through drawCentered, which shortens it with ellipsize so it fits the cell. Paints are built
 * fresh on each call, so pages share only the constants, and the document is closed even when
 * drawing or writing fails.
 */
package com.drasalio.hitserdiy.pdf

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.drasalio.hitserdiy.data.Card
import java.io.OutputStream

/**
 * Renders a list of cards into an A4 PDF. Each card has two sides:
 *  - front: a QR code of the card's track id
 *  - back: artist, release year and title
 *
 * Pages alternate strictly: one front page, then one back page for the same
 * batch of up to [Options.columns] * [Options.rows] cards. Back-page columns
 * are drawn position-mirrored — column N on the front pairs with column
 * (columns - 1 - N) on the back, so the sides line up after a short-edge
 * duplex flip.
 */
object CardPdfGenerator {

    /** A4 in portrait, at 72 dpi. */
    private const val PAGE_W = 595
    private const val PAGE_H = 842
    /**
     * The same margin applies on all four sides, and the cells split the area left inside it
     * evenly.
     */
    private const val MARGIN = 24f

    /**
     * This value is passed as the size to Qr.bitmap, and drawBitmap then scales the result into
     * qrRect.
     */
    private const val QR_RENDER_PX = 600
    private const val ACCENT = 0xFF1DB954.toInt()

    /** Corner style of the cutting guide drawn around each card. */
    enum class CardShape(val label: String, val cornerRadius: Float) {
        // The radius is used for both the x and y corners in drawCutBorder, so 0 gives sharp
        // corners.
        ROUNDED("Abgerundet", 10f),
        SQUARE("Eckig", 0f);
    }

    /**
     * columns * rows is the number of cards per page. chunked needs a positive size, so both must
     * be at least 1 when there are cards.
     */
    data class Options(
        val columns: Int = 3,
        val rows: Int = 4,
        val cardShape: CardShape = CardShape.ROUNDED,
    )

    /**
     * Writes the PDF into [out]. [playlistName] is printed at the bottom of
     * each card's back.
     */
    fun generate(
        cards: List<Card>,
        playlistName: String,
        out: OutputStream,
        options: Options = Options(),
    ) {
        val doc = PdfDocument()
        /**
         * With the defaults of 3 by 4, a page holds 12 cards, so 25 cards form batches of 12, 12
         * and 1, giving six pages.
         */
        val perPage = options.columns * options.rows

        /**
         * When there are no cards, no page is started and an empty document is written.
         */
        val batches = if (cards.isEmpty()) emptyList() else cards.chunked(perPage)

        /**
         * Batch k gets front page 2k-1 and back page 2k.
         */
        var pageNo = 1
        try {
            for (batch in batches) {
                drawFrontPage(doc, batch, options, pageNo++)
                drawBackPage(doc, batch, playlistName, options, pageNo++)
            }

            // The output is written only after every page is finished, and out is not closed here.
            doc.writeTo(out)
        } finally {
            // The document is released even if drawing or writing throws.
            doc.close()
        }
    }

    private fun cellRect(
        index: Int,
        options: Options,
        mirrored: Boolean,
    ): RectF {
        // With the defaults, the cells are (595-48)/3 ≈ 182.33 points wide and (842-48)/4 = 198.5
        // points high.
        val usableW = PAGE_W - 2 * MARGIN
        val usableH = PAGE_H - 2 * MARGIN
        val cellW = usableW / options.columns
        val cellH = usableH / options.rows
        // Cards fill the grid row by row, left to right. For example, index 4 is row 1, column 1.
        val row = index / options.columns
        val col = index % options.columns
        // When mirrored, index 3 (row 1, column 0) is drawn in column 2 at left = 24 + 2*182.33 ≈
        // 388.67. A lone card on the last back page therefore sits in the rightmost cell.
        val drawnCol = if (mirrored) (options.columns - 1 - col) else col
        val left = MARGIN + drawnCol * cellW
        val top = MARGIN + row * cellH
        return RectF(left, top, left + cellW, top + cellH)
    }

    private fun drawFrontPage(doc: PdfDocument, batch: List<Card>, options: Options, pageNo: Int) {
        val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create()
        val page = doc.startPage(info)
        val canvas = page.canvas

        batch.forEachIndexed { i, card ->
            val cell = cellRect(i, options, mirrored = false)
            drawCutBorder(canvas, cell, options.cardShape)

            drawCentered(
                canvas, "HITSTER DIY",
                cell.centerX(), cell.top + 20f,
                headerPaint(), cell.width() - 16f,
            )

            // The QR side is the smaller cell dimension minus 56 points, which leaves room for the
            // header and caption, and it never drops below 40. With the defaults this is about
            // 126.33.
            val inner = minOf(cell.width(), cell.height()) - 56f
            val size = inner.coerceAtLeast(40f)
            // The square is shifted down 4 points so it clears the header text.
            val qrRect = RectF(
                cell.centerX() - size / 2f,
                cell.centerY() - size / 2f + 4f,
                cell.centerX() + size / 2f,
                cell.centerY() + size / 2f + 4f,
            )
            val qr = Qr.bitmap(card.trackId, QR_RENDER_PX)
            canvas.drawBitmap(qr, null, qrRect, null)
            // One bitmap is made and recycled per card, so they do not pile up across a large
            // batch.
            qr.recycle()

            drawCentered(
                canvas, "Scannen zum Abspielen",
                cell.centerX(), cell.bottom - 12f,
                captionPaint(), cell.width() - 16f,
            )
        }

        // Each page must be finished before the next startPage, and generate starts the back page
        // right after this.
        doc.finishPage(page)
    }

    private fun drawBackPage(
        doc: PdfDocument, batch: List<Card>, playlistName: String, options: Options, pageNo: Int,
    ) {
        val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create()
        val page = doc.startPage(info)
        val canvas = page.canvas

        batch.forEachIndexed { i, card ->
            val cell = cellRect(i, options, mirrored = true)
            drawCutBorder(canvas, cell, options.cardShape)

            val cx = cell.centerX()
            val maxW = cell.width() - 20f

            drawCentered(canvas, card.artist, cx, cell.top + 34f, artistPaint(), maxW)

            // Accent divider between artist and year.
            val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ACCENT
                strokeWidth = 2f
            }
            // A 56-point line sits 10 points below the artist's baseline.
            canvas.drawLine(cx - 28f, cell.top + 44f, cx + 28f, cell.top + 44f, rule)

            drawCentered(canvas, card.year, cx, cell.centerY() + 16f, yearPaint(), maxW)

            drawCentered(canvas, card.title, cx, cell.bottom - 34f, titlePaint(), maxW)
            drawCentered(canvas, playlistName, cx, cell.bottom - 14f, footnotePaint(), maxW)
        }

        doc.finishPage(page)
    }

    /** Thin, light-gray cutting guide around a card cell. */
    private fun drawCutBorder(canvas: android.graphics.Canvas, cell: RectF, shape: CardShape) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.rgb(200, 200, 200)
            strokeWidth = 0.8f
        }
        // The 2-point inset keeps neighbouring borders from touching on shared cell edges.
        val inset = RectF(cell.left + 2f, cell.top + 2f, cell.right - 2f, cell.bottom - 2f)
        canvas.drawRoundRect(inset, shape.cornerRadius, shape.cornerRadius, paint)
    }

    private fun drawCentered(
        canvas: android.graphics.Canvas,
        text: String,
        cx: Float,
        baselineY: Float,
        paint: Paint,
        maxWidth: Float,
    ) {
        // Every paint uses Paint.Align.CENTER, so cx is the middle of the drawn text.
        val safe = ellipsize(text, paint, maxWidth)
        canvas.drawText(safe, cx, baselineY, paint)
    }

    /** Shortens [text] (adding "…") until it fits [maxWidth] at [paint]'s
     *  current size, so long titles/artist names never overflow a card cell. */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        // The loop drops one character at a time and measures again. If even "…" alone is too
        // wide, end reaches 0 and only "…" is returned.
        while (end > 0 && paint.measureText(text.substring(0, end) + "…") > maxWidth) end--
        return text.substring(0, end) + "…"
    }

    /**
     * A new Paint is built on every call, once per text line per card.
     */
    private fun headerPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ACCENT
        textSize = 11f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun captionPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(130, 130, 130)
        textSize = 9f
        textAlign = Paint.Align.CENTER
    }

    private fun artistPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 30, 30)
        textSize = 15f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun yearPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        // The year is the largest text on the back, set at 46 points just below the cell's middle.
        textSize = 46f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun titlePaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(50, 50, 50)
        textSize = 13f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
    }

    private fun footnotePaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(160, 160, 160)
        textSize = 8f
        textAlign = Paint.Align.CENTER
    }
}
