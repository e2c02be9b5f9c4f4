/*
 * Renders a fixed-size PNG card for a stone and opens the system chooser to send it along with a
 * caption. share calls render first. render paints the background and stone shape through a
 * Compose draw scope onto an ImageBitmap, then stamps centred text onto the same pixels through a
 * native canvas, and writes the result to one file in the cache directory. share then wraps that
 * file in a content URI and grants read access to whichever app receives it.
 */
package app.evravik.ui.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.FileProvider
import app.evravik.R
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.daysWithOwner
import app.evravik.ui.stone.drawStone
import app.evravik.ui.stone.stoneShape
import java.io.File
import java.io.FileOutputStream
import android.graphics.Canvas as AndroidCanvas

/**
 * Builds the shareable image — the stone with its name, the days
 * count and the anchor line — and hands it to the system share sheet.
 *
 * The card is drawn with the stone renderer at 1080×1350, and the type
 * is stamped on afterwards through a native canvas.
 */
object ShareCard {

    fun share(context: Context, stone: Stone) {
        val file = render(context, stone)
        // The authority is the package name plus ".files". It must match a declared FileProvider
        // whose paths cover cacheDir/share, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file,
        )

        val days = stone.daysWithOwner()
        // days is passed twice: first to choose the plural form, then as a format argument after
        // the name.
        val caption = context.resources.getQuantityString(
            R.plurals.share_text,
            days,
            stone.name,
            days,
        )

        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, caption)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // NEW_TASK lets startActivity work when the context is not an Activity, and the null title
        // leaves the chooser's heading to the system.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private const val cardWidth = 1080
    private const val cardHeight = 1350

    private fun render(context: Context, stone: Stone): File {
        val bitmap = ImageBitmap(cardWidth, cardHeight)
        val scope = CanvasDrawScope()

        scope.draw(
            Density(1f, fontScale = 1f),
            LayoutDirection.Ltr,
            Canvas(bitmap),
            Size(cardWidth.toFloat(), cardHeight.toFloat()),
        ) {
            drawRect(Color(0xFFF6F4EF))

            // The stone gets a box 900 wide (1080 − 90 − 90) and 600 tall (1350 − 330 − 420),
            // spanning y 330 to 930. That keeps it between the name and serial above and the days
            // line at 1000 below.
            inset(left = 90f, top = 330f, right = 90f, bottom = 420f) {
                drawStone(stoneShape(stone.seed, stone.kind), stone.wornEye, false)
            }
        }

        // The Android bitmap shares the Compose bitmap's pixels, so text drawn here lands on top
        // of the stone already painted.
        val stamped = bitmap.asAndroidBitmap()
        val canvas = AndroidCanvas(stamped)
        val serif = Typeface.create(Typeface.SERIF, Typeface.NORMAL)

        val days = stone.daysWithOwner()

        // Every y passed to drawText is a text baseline, and the CENTER alignment set in paint
        // centres each line on x = 540.
        canvas.drawText(
            stone.name,
            cardWidth / 2f,
            200f,
            paint(serif, 110f, 0xFF2A2B2E.toInt()),
        )

        if (stone.onServer) {
            // The serial is only shown for stones known to the server.
            canvas.drawText(
                context.getString(R.string.serial, stone.serial),
                cardWidth / 2f,
                270f,
                paint(serif, 40f, 0xFF6E6A62.toInt(), Typeface.SANS_SERIF),
            )
        }

        canvas.drawText(
            context.resources.getQuantityString(R.plurals.share_card_days, days, days),
            cardWidth / 2f,
            1000f,
            paint(serif, 56f, 0xFF2A2B2E.toInt()),
        )
        canvas.drawText(
            context.getString(R.string.share_card_never),
            cardWidth / 2f,
            1075f,
            paint(serif, 56f, 0xFF2A2B2E.toInt()),
        )

        canvas.drawText(
            "${context.getString(R.string.anchor_q)} ${context.getString(R.string.anchor_a)}",
            cardWidth / 2f,
            1215f,
            paint(serif, 44f, 0xFF6E6A62.toInt()),
        )

        canvas.drawText(
            "EvraVik",
            cardWidth / 2f,
            1290f,
            paint(serif, 34f, 0xFF6E6A62.toInt(), Typeface.SANS_SERIF),
        )

        // mkdirs runs before the stream opens. The fixed file name means each share overwrites the
        // previous card.
        val output = File(File(context.cacheDir, "share").apply { mkdirs() }, "stein.png")
        FileOutputStream(output).use { stream ->
            stamped.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        return output
    }

    /**
     * face defaults to base. Callers passing SANS_SERIF get that face and base goes unused.
     */
    private fun paint(
        base: Typeface,
        size: Float,
        color: Int,
        face: Typeface = base,
    ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = face
        textAlign = Paint.Align.CENTER
    }
}
