/*
 * Paints a post's share image on a fixed 1080x1920 bitmap and hands it to other apps. bitmap draws
 * from top to bottom: the headline, an optional sender line, the stone photo and name, tilted
 * saying or lock stones, and then a QR code with the link under it. render saves that bitmap as a
 * PNG in the cache, and shareStory shares the file with the shareText caption.
 */
package app.evravik.ui.post

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.ui.dice.DiceCard
import app.evravik.ui.papers.Documents
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream

/**
 * Composes the Nixses-Post story as real pixels (stone + sayings + link + QR) on an
 * offscreen [Canvas], design px = 1080x1920.
 */
object PostCard {
    /**
     * Positions in bitmap are fixed pixels for this size; only the W/2 centring follows a change.
     */
    const val W = 1080
    const val H = 1920

    /**
     * The sayings as slightly tilted stones under the stone photo. With three or more [lines],
     * the first three each get their own stone; with fewer, they are joined onto one stone.
     * [lockType]/[lockHint] replace the sayings when a lock is set: a CODE/WORD stone, plus
     * the hint stone if there is one.
     */
    fun bitmap(
        context: Context,
        stone: Stone,
        sender: String?,
        lines: List<String>,
        link: String,
        lockType: String? = null,
        lockHint: String? = null,
    ): Bitmap {
        // A new bitmap is made on every call; the background fill comes first so everything after
        // it paints on top.
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(DiceCard.PAPER)

        // two-line headline
        val tP = DiceCard.paint(76f)
        // fit returns a size and lines; the size goes onto the paint so the lines are drawn at
        // that size.
        val (tSize, tLines) = DiceCard.fit(context.getString(R.string.post_story_title), 960f, 76f, 52f, 2, tP)
        tP.textSize = tSize
        with(DiceCard) { cv.centered(tLines, W / 2f, 150f, tP) }

        // A null, empty or blank sender skips this line.
        if (!sender.isNullOrBlank()) {
            cv.drawText(
                context.getString(R.string.post_receive_from, sender), W / 2f, 262f,
                DiceCard.paint(40f, DiceCard.MUTED, false),
            )
        }

        // The photo is 760 px wide at x 160, which centres it: 160 + 760 + 160 = 1080.
        cv.drawBitmap(Documents.stoneBitmap(stone, 760, 570), 160f, 290f, null)

        val nP = DiceCard.paint(88f)
        val (nSize, nLines) = DiceCard.fit(stone.name, 940f, 88f, 56f, 1, nP)
        nP.textSize = nSize
        // Only the first fitted line is drawn, just below the bottom of the photo at 290 + 570 =
        // 860.
        cv.drawText(nLines.first(), W / 2f, 940f, nP)

        // The slip(s): slightly tilted stones under the photo. Sayings = up to three stones,
        // tilts alternate. With a lock they become the CODE/WORD stone and, if there is one,
        // the hint stone.
        val tilts = listOf(-1.6f, 1.2f, -0.6f)
        // A lock replaces the sayings, so lines is ignored; any lockType other than "word" shows
        // the code prompt.
        if (lockType != null) {
            val guessWord = if (lockType == "word") R.string.post_story_guess_word
                else R.string.post_story_guess_code
            // save/rotate/restore tilts only this stone and leaves later drawing unrotated.
            cv.save()
            cv.rotate(-1.2f, W / 2f, 1130f)
            cv.drawBitmap(
                DiceCard.sayingStone(2, context.getString(guessWord), 980, 290, 70f),
                50f, 990f, null,
            )
            cv.restore()
            // The hint stone appears only for a non-blank hint.
            if (!lockHint.isNullOrBlank()) {
                cv.save()
                cv.rotate(1.0f, W / 2f, 1400f)
                cv.drawBitmap(
                    DiceCard.sayingStone(0, context.getString(R.string.lock_hint, lockHint), 900, 210, 50f),
                    90f, 1300f, null,
                )
                cv.restore()
            }
        } else if (lines.size >= 3) {
            // Only the first three lines are drawn; y steps by the 205 px stone height, giving
            // tops at 985, 1190 and 1395, each tilted about y + 95.
            var y = 985f
            lines.take(3).forEachIndexed { i, t ->
                cv.save()
                cv.rotate(tilts[i], W / 2f, y + 95f)
                cv.drawBitmap(DiceCard.sayingStone(i, t, 940, 205, 54f), 70f, y, null)
                cv.restore()
                y += 205f
            }
        } else if (lines.isNotEmpty()) {
            // One or two lines share one larger stone, joined by a space; an empty list draws no
            // saying.
            cv.save()
            cv.rotate(-1.0f, W / 2f, 1260f)
            cv.drawBitmap(
                DiceCard.sayingStone(2, lines.joinToString(" "), 980, 330, 66f),
                50f, 1110f, null,
            )
            cv.restore()
        }

        val qrSize = 210
        // (1080 - 210) / 2 = 435 centres the QR code.
        drawQr(cv, link, (W - qrSize) / 2f, 1612f, qrSize)
        cv.drawText(link.removePrefix("https://"), W / 2f, 1872f,
            DiceCard.paint(32f, DiceCard.MUTED, false, true))
        return bmp
    }

    private fun drawQr(cv: Canvas, text: String, x: Float, y: Float, size: Int) {
        // MARGIN 1 keeps the quiet zone to one module.
        val hints = mapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to 1)
        // If encoding throws, the QR code is skipped and the card is still returned.
        val matrix: BitMatrix = runCatching { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints) }
            .getOrNull() ?: return
        val pixels = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (py in 0 until size) {
            for (px in 0 until size) {
                // Light modules stay transparent so the card background shows through.
                pixels.setPixel(px, py, if (matrix[px, py]) DiceCard.INK else Color.TRANSPARENT)
            }
        }
        cv.drawBitmap(pixels, x, y, null)
    }

    /** Render and write to cache/share. */
    fun render(
        context: Context,
        stone: Stone,
        sender: String?,
        lines: List<String>,
        link: String,
        lockType: String? = null,
        lockHint: String? = null,
    ): File {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // The name is fixed, so each render overwrites the previous image.
        val file = File(dir, "steinpost-story.png")
        // use closes the stream even when compressing throws.
        FileOutputStream(file).use { out ->
            bitmap(context, stone, sender, lines, link, lockType, lockHint)
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        return file
    }

    /** The short caption that goes with the story/image, with the link in the text. */
    fun shareText(context: Context, stoneName: String, link: String): String =
        context.getString(R.string.post_share_text, stoneName, link)

    /** Text-only share. */
    fun shareLink(context: Context, stoneName: String, link: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, shareText(context, stoneName, link))
        // NEW_TASK lets a context that is not an Activity start the chooser.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The creation share: the story PNG, with the link also in the caption. */
    fun shareStory(
        context: Context,
        stone: Stone,
        sender: String?,
        lines: List<String>,
        link: String,
        lockType: String? = null,
        lockHint: String? = null,
    ) {
        // The image is rendered afresh every time, then shared as image/png with the same caption
        // that shareLink sends.
        val file = render(context, stone, sender, lines, link, lockType, lockHint)
        Documents.share(context, file, "image/png", shareText(context, stone.name, link))
    }
}
