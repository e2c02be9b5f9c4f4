package app.evravik.ui.stone

import android.graphics.Bitmap
import android.graphics.BitmapFactory

// Decodifica os bytes; qualquer falha na decodificação vira null.
internal fun decodeBitmapOrNull(bs: ByteArray): Bitmap? =
    runCatching { BitmapFactory.decodeByteArray(bs, 0, bs.size) }.getOrNull()
