/*
 * Keeps a stone's photo on the device: the square crop the app shows, and beside it the original it
 * was cut from, so that it can be cropped again. Both live under files/photos. A camera shot waits
 * in cache/camera, the folder the file provider shares with the camera app, until it is read.
 */
package app.evravik.data.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import app.evravik.domain.photo.CropState
import app.evravik.domain.photo.PhotoCrop
import java.io.File
import java.util.UUID

object StonePhotos {
    private const val DIR = "photos"
    private const val CAMERA = "camera"

    /** Longest side of a stored crop, in pixels. */
    const val MAX_SIDE = 1600

    /** A picked picture read in: its bytes, or why it could not be had. */
    sealed class Decoded {
        class Ok(val bytes: ByteArray) : Decoded()
        class Error(val why: Failure, val cause: Throwable? = null) : Decoded()

        enum class Failure { OPEN, FORMAT, MEMORY }
    }

    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    /** The stored photo [name]; null when the name is no plain file name. */
    fun file(context: Context, name: String): File? =
        name.takeIf { it.isNotBlank() && '/' !in it && it != "." && it != ".." }?.let { File(dir(context), it) }

    /** The bytes of the stored photo [name], or null when it is gone. */
    fun read(context: Context, name: String): ByteArray? = file(context, name)?.takeIf { it.isFile }?.readBytes()

    /** The original the photo [name] was cropped from. */
    fun source(context: Context, name: String): ByteArray? = read(context, "$name.src")

    fun cameraFile(context: Context, name: String): File = File(File(context.cacheDir, CAMERA), name)

    /** An empty file for the camera app to write its shot into. */
    fun newCameraFile(context: Context): File =
        File.createTempFile("shot", ".jpg", File(context.cacheDir, CAMERA).apply { mkdirs() })

    fun prepareResult(context: Context, uri: Uri): Decoded = prepare {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }

    fun prepareFile(file: File): Decoded = prepare { file.readBytes() }

    /** Reads the bytes and keeps them only when they hold a picture. */
    private fun prepare(read: () -> ByteArray?): Decoded = try {
        val bytes = read()
        if (bytes == null) {
            Decoded.Error(Decoded.Failure.OPEN)
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth > 0 && bounds.outHeight > 0) Decoded.Ok(bytes)
            else Decoded.Error(Decoded.Failure.FORMAT)
        }
    } catch (e: OutOfMemoryError) {
        Decoded.Error(Decoded.Failure.MEMORY, e)
    } catch (e: Exception) {
        Decoded.Error(Decoded.Failure.OPEN, e)
    }

    /** Draws the square that [state] cuts out of [source], as the crop editor shows it. */
    fun render(source: Bitmap, state: CropState): Bitmap {
        val w = source.width
        val h = source.height
        val crop = PhotoCrop.clamp(w, h, state)
        val side = PhotoCrop.outputSide(w, h, crop, MAX_SIDE)
        val ops = PhotoCrop.ops(w, h, crop, side.toFloat())
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            translate(ops.tx, ops.ty)
            rotate(ops.degrees)
            scale(ops.scale, ops.scale)
            translate(ops.ix, ops.iy)
            drawBitmap(source, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        return out
    }

    /** Stores the crop as a new photo with [source] as its original; gives the photo's name. */
    fun storeCropped(context: Context, source: ByteArray, cropped: Bitmap): String {
        val name = UUID.randomUUID().toString() + ".jpg"
        File(dir(context), name).outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        File(dir(context), "$name.src").writeBytes(source)
        return name
    }
}
