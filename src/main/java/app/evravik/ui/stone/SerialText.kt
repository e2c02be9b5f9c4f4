package app.evravik.ui.stone

import android.content.Context
import app.evravik.R

/** A stone's kind and number, e.g. "Pebble · No. 12". */
fun serialText(context: Context, serial: Int, kind: String): String =
    "${kindName(context, kind)} · ${context.getString(R.string.serial, serial)}"
