/*
 * Builds shareable PDF and PNG files in a "share" folder under the app cache and hands them to the
 * system share sheet. The checkup report and the certificate go through pdf, which makes one A4
 * page and writes it. The tree, game and scene cards go through png, which renders into an ARGB
 * bitmap and compresses it. Stone pictures come from stoneBitmap, which runs the Compose stone
 * drawing into an offscreen image; scene cards run a Compose DrawScope lambda directly on the
 * platform canvas. Each builder uses a fixed file name, so a new document of the same kind
 * replaces the previous one before share exposes it through FileProvider.
 */
package app.evravik.ui.papers

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.FileProvider
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.domain.stone.StoneKind
import app.evravik.ui.stone.drawStone
import app.evravik.ui.stone.stoneShape
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import kotlin.random.Random

/** Shareable documents: checkup report, certificate, family tree graphic and game card. */
object Documents {

    /**
     * Colors are packed ARGB ints. These literals have the alpha byte set and are too large for
     * Int, so they are Longs, and toInt() wraps them into the signed Int that Paint expects.
     */
    private const val INK = 0xFF2A2B2E.toInt()
    private const val MUTED = 0xFF55565A.toInt()
    private const val GOLD = 0xFFC9A227.toInt()
    private const val MOSS = 0xFF5E7A4F.toInt()
    private const val PAPER = 0xFFF6F4EF.toInt()

    /**
     * mkdirs runs on every access, so the folder exists again after the system clears the cache.
     */
    private fun dir(context: Context): File = File(context.cacheDir, "share").apply { mkdirs() }

    /**
     * The localized name is picked by the StoneKind ordinal, so kind_names must list names in the
     * enum's declaration order.
     */
    fun kindName(context: Context, stone: Stone): String =
        context.resources.getStringArray(R.array.kind_names)[StoneKind.of(stone.kind).ordinal]

    /**
     * ms is epoch milliseconds, formatted in the default locale's long date style.
     */
    private fun date(ms: Long): String =
        DateFormat.getDateInstance(DateFormat.LONG).format(Date(ms))

    // --- stone bitmap ------------------------------------------------------------

    fun stoneBitmap(stone: Stone, w: Int, h: Int, eye: String? = stone.wornEye): Bitmap {
        // The image is drawn at density 1, so one drawStone unit equals one pixel of the w by h
        // image. eye defaults to the stone's wornEye.
        val image = ImageBitmap(w, h)
        val scope = CanvasDrawScope()
        val canvas = androidx.compose.ui.graphics.Canvas(image)
        scope.draw(Density(1f), LayoutDirection.Ltr, canvas, Size(w.toFloat(), h.toFloat())) {
            drawStone(stoneShape(stone.seed, stone.kind), eye, false)
        }
        // The result is the platform bitmap behind the Compose image, ready for Canvas.drawBitmap.
        return image.asAndroidBitmap()
    }

    // --- pdf canvas helpers ---------------------------------------------------

    private fun paint(size: Float, color: Int = INK, serif: Boolean = true, bold: Boolean = false,
                      align: Paint.Align = Paint.Align.LEFT) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Each call builds a new Paint. With CENTER alignment, the x passed to drawText is the
            // text's middle.
            textSize = size; this.color = color; textAlign = align
            typeface = Typeface.create(if (serif) Typeface.SERIF else Typeface.SANS_SERIF,
                if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    /**
     * Greedy word wrap on single spaces. A word joins the current line while the measured line
     * fits width; otherwise the line is drawn and a new one starts with that word. A word wider
     * than width still gets its own line, because an empty line always accepts it. Returns the
     * baseline below the last drawn line: two lines at size 14 from y 150 return 150 + 2 × 18.9 =
     * 187.8. Empty text draws nothing and returns y.
     */
    private fun android.graphics.Canvas.wrap(
        text: String, x: Float, y: Float, width: Float, paint: Paint,
    ): Float {
        val lineHeight = paint.textSize * 1.35f
        var yy = y
        var line = ""
        for (word in text.split(" ")) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) > width && line.isNotEmpty()) {
                drawText(line, x, yy, paint); yy += lineHeight; line = word
            } else line = candidate
        }
        if (line.isNotEmpty()) { drawText(line, x, yy, paint); yy += lineHeight }
        return yy
    }

    /**
     * Draws a scribbled signature of 14 quadratic segments, each advancing w/14. Each control
     * point sits w/28 back and 6 to 28 units above y, and each end point lands between 4.8 above
     * and 7.2 below y. Seeding Random makes the same seed always give the same stroke.
     */
    private fun android.graphics.Canvas.signature(x: Float, y: Float, w: Float, seed: Long) {
        val rng = Random(seed)
        val path = Path().apply { moveTo(x, y) }
        var cx = x
        repeat(14) {
            cx += w / 14
            path.quadTo(cx - w / 28, y - 6 - rng.nextFloat() * 22, cx, y + (rng.nextFloat() - 0.4f) * 12)
        }
        drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1F3A66.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.6f
        })
    }

    /**
     * All drawing must happen inside draw, before finishPage. The document is closed in finally
     * even when writing throws.
     */
    private fun pdf(context: Context, name: String, draw: (android.graphics.Canvas) -> Unit): File {
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create()) // A4
        draw(page.canvas)
        doc.finishPage(page)
        val file = File(dir(context), name)
        try { FileOutputStream(file).use { doc.writeTo(it) } } finally { doc.close() }
        return file
    }

    // --- checkup report ------------------------------------------------------

    fun checkupPdf(context: Context, stone: Stone, at: Long): File = pdf(context, "befund.pdf") { c ->
        c.drawColor(PAPER)
        c.drawText(str(context, R.string.pdf_practice), 56f, 80f, paint(20f, bold = true))
        c.drawLine(56f, 92f, 539f, 92f, Paint().apply { color = MUTED; strokeWidth = 0.8f })
        c.drawText(str(context, R.string.pdf_report), 56f, 140f, paint(28f))
        // The stone picture goes in the top right, 160 by 120 pixels, beside the title.
        c.drawBitmap(stoneBitmap(stone, 160, 120), 380f, 110f, null)

        c.drawText(str(context, R.string.pdf_patient), 56f, 200f, paint(13f, MUTED, serif = false))
        var y = 224f
        // The serial appears only for stones on the server, padded to five digits: serial 42
        // prints "#00042".
        val rows = listOf(
            str(context, R.string.pdf_name) to stone.name,
            str(context, R.string.pdf_kind) to kindName(context, stone),
            str(context, R.string.pdf_serial) to if (stone.onServer) "#%05d".format(stone.serial) else "—",
            str(context, R.string.pdf_age) to str(context, R.string.pdf_age_value),
        )
        // Labels sit at x 56 and values at x 200, with 24 units between rows.
        rows.forEach { (k, v) ->
            c.drawText(k, 56f, y, paint(13f, MUTED, serif = false)); c.drawText(v, 200f, y, paint(15f)); y += 24f
        }
        y += 20f
        c.drawText(str(context, R.string.pdf_findings), 56f, y, paint(13f, MUTED, serif = false)); y += 24f
        val findings = listOf(
            str(context, R.string.pdf_pulse) to "0",
            str(context, R.string.pdf_temp) to str(context, R.string.pdf_temp_value),
            str(context, R.string.pdf_reflex) to str(context, R.string.pdf_reflex_value),
            str(context, R.string.pdf_diagnosis) to str(context, R.string.pdf_diagnosis_value),
            str(context, R.string.pdf_advice) to str(context, R.string.pdf_advice_value),
        )
        findings.forEach { (k, v) ->
            c.drawText(k, 56f, y, paint(13f, MUTED, serif = false))
            // The diagnosis row is bold because its label equals the diagnosis string.
            c.drawText(v, 200f, y, paint(15f, bold = k == str(context, R.string.pdf_diagnosis)))
            y += 26f
        }
        y += 60f
        c.drawText("${str(context, R.string.pdf_date)}: ${date(at)}", 56f, y, paint(13f))
        // The stroke sits just above the signature line drawn at y + 8.
        c.signature(340f, y - 4f, 170f, stone.seed)
        c.drawLine(330f, y + 8f, 539f, y + 8f, Paint().apply { color = MUTED; strokeWidth = 0.6f })
        c.drawText(str(context, R.string.pdf_signature), 330f, y + 24f, paint(11f, MUTED, serif = false))
        // The footer uses a fixed baseline near the page bottom, independent of y.
        c.drawText("${str(context, R.string.anchor_q)} ${str(context, R.string.anchor_a)}", 56f, 800f, paint(11f, MUTED))
    }

    // --- the certificate -------------------------------------------------------

    fun certificatePdf(context: Context, stone: Stone): File = pdf(context, "echtheitszertifikat.pdf") { c ->
        c.drawColor(PAPER)
        // Double gold frame: the outer rectangle is 3 wide at inset 28, then the same paint is
        // narrowed to 1 for the inner one at inset 36.
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD; style = Paint.Style.STROKE; strokeWidth = 3f }
        c.drawRect(28f, 28f, 567f, 814f, frame)
        frame.strokeWidth = 1f; c.drawRect(36f, 36f, 559f, 806f, frame)

        // x 297 with CENTER alignment centers text on the 595-wide page.
        c.drawText(str(context, R.string.cert_title), 297f, 110f, paint(30f, align = Paint.Align.CENTER))
        // Everything below the body text is placed relative to the baseline that wrap returns.
        val y = c.wrap(str(context, R.string.cert_text), 80f, 150f, 435f, paint(14f))
        // At x 177, the 240-wide picture is centered (177 + 120 = 297). It spans y + 6 to y + 186,
        // which is why the name starts at y + 210.
        c.drawBitmap(stoneBitmap(stone, 240, 180), 177f, y + 6f, null)
        var yy = y + 210f
        c.drawText(stone.name, 297f, yy, paint(24f, align = Paint.Align.CENTER)); yy += 34f
        // The list is mutable so the serial row can be added only for stones on the server.
        val meta = mutableListOf(
            str(context, R.string.pdf_kind) to kindName(context, stone),
        )
        if (stone.onServer) meta += str(context, R.string.pdf_serial) to "#%05d".format(stone.serial)
        meta += str(context, R.string.cert_adopted) to date(stone.adoptedAt)
        meta.forEach { (k, v) -> c.drawText(k, 120f, yy, paint(12f, MUTED, serif = false)); c.drawText(v, 260f, yy, paint(14f)); yy += 22f }
        if (stone.founder) {
            c.drawText(str(context, R.string.cert_founder), 297f, yy + 6f, paint(15f, GOLD, bold = true, align = Paint.Align.CENTER))
            yy += 30f
        }
        yy += 14f
        c.drawText(str(context, R.string.chain_title), 120f, yy, paint(12f, MUTED, serif = false)); yy += 22f
        // At most the first 12 owners are listed, 19 units apart. The gift suffix appears only
        // when giftFrom is set, using chain_gift_from as a format string with the giver as its
        // argument.
        stone.chain.take(12).forEachIndexed { i, e ->
            c.drawText("${i + 1}. ${e.owner} · ${date(e.since)}" +
                    (e.giftFrom?.let { " · ${str(context, R.string.chain_gift_from).format(it)}" } ?: ""),
                120f, yy, paint(13f)); yy += 19f
        }
        // seal
        val sealFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD }
        // The seal has a fixed position and does not follow yy.
        c.drawCircle(460f, 720f, 52f, sealFill)
        c.drawCircle(460f, 720f, 44f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE3C35A.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f
        })
        val sealText = paint(10f, INK, serif = false, bold = true, align = Paint.Align.CENTER)
        // Each space-separated word of cert_seal gets its own line, 13 units apart, starting at
        // 716.
        str(context, R.string.cert_seal).split(" ").forEachIndexed { i, w ->
            c.drawText(w, 460f, 716f + i * 13f, sealText)
        }
        // XOR-ing the seed gives a stroke different from the checkup report's for the same stone.
        c.signature(90f, 740f, 160f, stone.seed xor 0x5ea1L)
        c.drawText("${str(context, R.string.anchor_q)} ${str(context, R.string.anchor_a)}", 297f, 790f,
            paint(11f, MUTED, align = Paint.Align.CENTER))
    }

    // --- family tree graphic ---------------------------------------------------

    private fun png(context: Context, name: String, w: Int, h: Int, draw: (android.graphics.Canvas) -> Unit): File {
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(android.graphics.Canvas(bitmap))
        val file = File(dir(context), name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun treeImage(context: Context, stone: Stone): File = png(context, "stammbaum.png", 1080, 1350) { c ->
        c.drawColor(PAPER)
        c.drawText("${str(context, R.string.tree_title)} · ${stone.name}", 540f, 130f,
            paint(56f, align = Paint.Align.CENTER))
        // The stone's kind_tree entry is split on "|". It needs at least three parts: index 0
        // holds the parents, 1 the grandparents and 2 the great-grandparents, drawn top to bottom
        // oldest first.
        val kindLines = context.resources.getStringArray(R.array.kind_tree)[StoneKind.of(stone.kind).ordinal].split("|")
        val gens = listOf(
            str(context, R.string.tree_great) to kindLines[2],
            str(context, R.string.tree_grandparents) to kindLines[1],
            str(context, R.string.tree_parents) to kindLines[0],
        )
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MUTED; strokeWidth = 3f }
        val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEFE6D3.toInt() }
        var y = 230f
        // Each generation takes a 150-high box plus a 60-long connector, so y steps by 210 and
        // ends at 230 + 3 × 210 = 860.
        gens.forEach { (label, kind) ->
            c.drawRoundRect(190f, y, 890f, y + 150f, 24f, 24f, box)
            c.drawText(label, 540f, y + 55f, paint(30f, MUTED, serif = false, align = Paint.Align.CENTER))
            c.drawText(kind, 540f, y + 110f, paint(42f, align = Paint.Align.CENTER))
            c.drawLine(540f, y + 150f, 540f, y + 210f, line)
            y += 210f
        }
        // The stone is drawn at y 850 and x 330, which centers it on 540 (330 + 210). The caption
        // goes 340 below that.
        c.drawBitmap(stoneBitmap(stone, 420, 315), 330f, y - 10f, null)
        c.drawText("${stone.name} · ${kindName(context, stone)}", 540f, y + 340f, paint(40f, align = Paint.Align.CENTER))
        c.drawText("${str(context, R.string.anchor_q)} ${str(context, R.string.anchor_a)}", 540f, 1300f,
            paint(34f, MUTED, align = Paint.Align.CENTER))
    }

    /** The shareable game round as a card image. */
    fun gameImage(context: Context, stone: Stone, headline: String, line: String): File =
        png(context, "spiel.png", 1080, 1350) { c ->
            c.drawColor(PAPER)
            c.drawText(headline, 540f, 170f, paint(60f, align = Paint.Align.CENTER))
            // The 900-wide picture at x 90 is centered on 540 and spans y 260 to 935, above the
            // wrapped line at 1030.
            c.drawBitmap(stoneBitmap(stone, 900, 675), 90f, 260f, null)
            // The returned baseline is not used; the footer keeps its fixed position.
            c.wrap(line, 120f, 1030f, 840f, paint(46f, INK))
            c.drawText("${str(context, R.string.anchor_q)} ${str(context, R.string.anchor_a)}", 540f, 1290f,
                paint(36f, MUTED, align = Paint.Align.CENTER))
            // The moss-colored dot sits between the headline and the stone picture.
            c.drawCircle(540f, 225f, 6f, Paint().apply { color = MOSS })
        }

    /** A square card: [title] on top, the [scene] drawn into a 4:3 area, [text] beneath it. */
    fun sceneImage(context: Context, name: String, title: String, text: String, scene: DrawScope.() -> Unit): File =
        png(context, name, 1080, 1080) { c ->
            c.drawColor(PAPER)
            c.drawText(title, 540f, 120f, paint(56f, align = Paint.Align.CENTER))
            // Saving and translating puts the scene's origin at (140, 170), so the 800 by 600 area
            // is centered horizontally. restore undoes the shift before the text is drawn.
            c.save()
            c.translate(140f, 170f)
            // The Compose Canvas wraps the same platform canvas, and density 1 makes scene units
            // equal pixels.
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(c), Size(800f, 600f), scene)
            c.restore()
            c.wrap(text, 120f, 850f, 840f, paint(38f, MUTED))
        }

    private fun str(context: Context, id: Int) = context.getString(id)

    fun share(context: Context, file: File, mime: String, text: String? = null) {
        // The authority is the package name plus ".files". getUriForFile throws if the file lies
        // outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text)
        // NEW_TASK allows starting the chooser from a non-Activity context.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
