package app.evravik.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/** Shows the text [id] briefly; callable from any thread, as it shows on the main one. */
fun toast(context: Context, @StringRes id: Int) {
    ContextCompat.getMainExecutor(context).execute {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show()
    }
}
