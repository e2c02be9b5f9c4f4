/*
 * Draws a saying, split into parts, as a PNG image of a stone and then shares it. bitmap paints on
 * an ARGB_8888 canvas: the title and kind line, the stone's art, then one saying stone per part.
 * sayingStone builds each of those stones from a Compose drawing, fitting its text with fit and
 * placing it with centered. Both Formats follow this flow, each with its own fixed pixel
 * coordinates. share calls render, which calls bitmap and saves the result to the cache.
 */
package app.evravik.ui.dice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.usecase.SayingDice
import app.evravik.ui.papers.Documents
import app.evravik.ui.shareapp.DOWNLOAD_URL

import java.io.File
import java.io.FileOutputStream

/**
 * Das geteilte Spruch-Motiv als Story- oder Quadrat-Bild: Name und Bild des Steins,
 * darunter je Teil des Spruchs ein Spruchstein.
 */
object DiceCard {
    /**
     * ARGB color ints for the background, the main text and the secondary text.
     */
    const val PAPER = 0xFFF6F4EF.toInt()
    const val INK = 0xFF2A2B2E.toInt()
    const val MUTED = 0xFF6E6A62.toInt()

    /** Alle Bild-Formate des geteilten Motivs. */
    enum class Format(val w: Int, val h: Int, val file: String) {
        STORY(1080, 1920, "spruch-story.png"),
        SQUARE(1080, 1080, "spruch-quadrat.png"),
    }

    /** Der kurze Adress-Anschnitt für die Karte — ohne https, ohne Schrägstrich. */
    val address: String
        get() = "https://sayings.example".removePrefix("https://").removePrefix("http://").trimEnd('/')

    internal fun paint(size: Float, color: Int = INK, serif: Boolean = true, bold: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(if (serif) Typeface.SERIF else Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            isSubpixelText = true
        }

    /** Passt einen Text auf maximal [maxLines] Zeilen und maximale Breite — notfalls kleiner. */
    internal fun fit(text: String, width: Float, maxSize: Float, minSize: Float, maxLines: Int, base: Paint): Pair<Float, List<String>> {
        // Wraps greedily word by word at the current size and shrinks by 2 px until the lines fit
        // or minSize is reached. The last size tried is returned even if the text still overflows.
        // For the story title, sizes 88, 86 and so on down to 56 are tried, at most 17 passes.
        var size = maxSize
        while (true) {
            base.textSize = size
            val lines = ArrayList<String>()
            var line = ""
            for (word in text.split(" ")) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // A word wider than width on an empty line is kept anyway, so it forms its own
                // overflowing line and makes fits false.
                if (base.measureText(candidate) > width && line.isNotEmpty()) { lines.add(line); line = word } else line = candidate
            }
            if (line.isNotEmpty()) lines.add(line)
            val fits = lines.size <= maxLines && lines.all { base.measureText(it) <= width }
            // When maxSize equals minSize, as for the note, this returns after one pass, so the
            // text is only wrapped and never shrunk.
            if (fits || size <= minSize) return size to lines
            size -= 2f
        }
    }

    internal fun Canvas.centered(lines: List<String>, cx: Float, cy: Float, p: Paint, lineHeight: Float = 1.18f) {
        val step = p.textSize * lineHeight
        // Starts half the block height above cy, then shifts by half of ascent plus descent so
        // that the glyphs, not the baseline, center on cy. Two lines at size 60 have a step of
        // 70.8, so the first baseline starts 35.4 above that point.
        var y = cy - step * (lines.size - 1) / 2f - (p.ascent() + p.descent()) / 2f
        for (l in lines) { drawText(l, cx, y, p); y += step }
    }

    /**
     * Der Sprüchestein mit dem gesagten Satz in Serifenschrift mitten im Stein.
     */
    internal fun sayingStone(index: Int, text: String, w: Int, h: Int, maxText: Float): Bitmap {
        val bmp = ImageBitmap(w, h)
        val draw = CanvasDrawScope()
        // Density 1 makes the drawing units plain pixels. The Compose canvas wraps bmp, so the
        // shape lands in the same pixels that asAndroidBitmap exposes below.
        draw.draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(bmp), Size(w.toFloat(), h.toFloat())) {
            with(SayingStones) { drawSayingStone(index) }
        }
        val nc = bmp.asAndroidBitmap()
        val c = Canvas(nc)
        // Der Satz mittig in den Stein — passt er nicht, wird der Text kleiner
        val p = paint(maxText)
        // The text gets 80 percent of the stone's width and may shrink to 60 percent of maxText on
        // up to two lines. It is centered slightly above the middle, at 47 percent of the height.
        val (size, lines) = fit(text, w * 0.80f, maxText, maxText * 0.6f, 2, p)
        p.textSize = size
        c.centered(lines, w / 2f, h * 0.47f, p)
        return nc
    }

    /**
     * Baut das Bild für ein Format: Name, Art und Bild des Steins, je Teil ein Spruchstein,
     * bei einem Sternchen die Notiz und unten die Adresse.
     */
    fun bitmap(context: Context, stone: Stone, parts: List<String>, format: Format): Bitmap {
        val w = format.w; val h = format.h
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(PAPER)
        val cx = w / 2f

        val kind = Documents.kindName(context, stone) + " · " +
            if (StoneKind.isSpecial(stone.kind)) context.getString(R.string.unique) else context.getString(R.string.serial, stone.serial)
        // An asterisk in any part turns on the durability note below the stones.
        val starred = parts.any { it.contains('*') }
        val quad = format == Format.SQUARE

        if (!quad) {
            // ---- Geschichten-Format (9:16) : Namenstafel in einer Zeile
            val title = paint(88f)
            val (ts, tlines) = fit(stone.name, w - 140f, 88f, 56f, 1, title)
            title.textSize = ts; c.drawText(tlines.first(), cx, 190f, title)
            c.drawText(kind, cx, 252f, paint(34f, MUTED, serif = false))

            val art = Documents.stoneBitmap(stone, 800, 600)
            c.drawBitmap(art, cx - 400f, 280f, null)

            // Je Teil ein Spruchstein, leicht gegeneinander geneigt wie ein Stapel.
            val tilts = listOf(-1.6f, 1.2f, -0.6f) // fest: jedes Bild hat denselben Stapel
            // Stones 230 px tall are placed every 232 px starting at 905, just below the art,
            // which ends at 880. Three parts give tops of 905, 1137 and 1369, and the last stone
            // ends at 1599, above the note at 1640. Each stone turns around a point 105 px below
            // its top. tilts has three entries, so parts may hold at most three.
            var top = 905f
            parts.forEachIndexed { i, text ->
                c.save()
                // The rotation sits between save and restore, so each tilt is undone before the
                // next stone is drawn.
                c.rotate(tilts[i], cx, top + 105f)
                c.drawBitmap(sayingStone(i, text, 940, 230, 60f), cx - 470f, top, null)
                c.restore()
                top += 232f
            }

            if (starred) {
                val note = paint(24f, MUTED, false)
                val (_, nl) = fit(note(context), w - 140f, 24f, 24f, 3, note)
                nl.forEachIndexed { i, l -> c.drawText(l, cx, 1640f + 30f * i, note) }
            }
            c.drawText(context.getString(R.string.anchor_q) + " " + context.getString(R.string.anchor_a), cx, 1760f, paint(40f, MUTED))
            c.drawText("EvraVik", cx, 1830f, paint(36f, MUTED, serif = false, bold = true))
            c.drawText(address, cx, 1874f, paint(28f, MUTED, serif = false))
        } else {
            // ---- Quadrat (1:1)
            val title = paint(58f)
            val (ts, tlines) = fit(stone.name, w - 180f, 58f, 40f, 1, title)
            title.textSize = ts; c.drawText(tlines.first(), cx, 92f, title)
            c.drawText(kind, cx, 136f, paint(26f, MUTED, serif = false))

            c.drawBitmap(Documents.stoneBitmap(stone, 440, 330), cx - 220f, 152f, null)

            val tilts = listOf(-1.6f, 1.2f, -0.6f)
            // The same stack, scaled down: stones 164 px tall every 158 px from 492, so they
            // overlap slightly. With three parts the last stone ends at 972, above the note at
            // 982.
            var top = 492f
            parts.forEachIndexed { i, text ->
                c.save()
                c.rotate(tilts[i], cx, top + 75f)
                c.drawBitmap(sayingStone(i, text, 900, 164, 46f), cx - 450f, top, null)
                c.restore()
                top += 158f
            }

            if (starred) {
                val note = paint(18f, MUTED, false)
                val (_, nl) = fit(note(context), w - 120f, 18f, 18f, 2, note)
                nl.forEachIndexed { i, l -> c.drawText(l, cx, 982f + 22f * i, note) }
            }
            c.drawText("EvraVik  ·  $address", cx, 1046f, paint(26f, MUTED, serif = false))
        }
        return bmp
    }

    fun note(context: Context): String = context.getString(R.string.durability_note)

    /** Schreibt das Bild als PNG in den Cache. */
    fun render(context: Context, stone: Stone, parts: List<String>, format: Format): File {
        // Each format always writes the same file name, so a new render overwrites the previous
        // image of that format.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, format.file)
        FileOutputStream(file).use { bitmap(context, stone, parts, format).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun share(context: Context, stone: Stone, parts: List<String>, format: Format, withText: Boolean) {
        // The optional text fills dice_share_text with the parts joined by SayingDice.line, the
        // stone name and DOWNLOAD_URL. Otherwise null is passed.
        val text = if (withText) context.getString(R.string.dice_share_text, SayingDice.line(parts), stone.name, DOWNLOAD_URL) else null
        Documents.share(context, render(context, stone, parts, format), "image/png", text)
    }
}
