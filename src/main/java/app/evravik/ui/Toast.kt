package app.evravik.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Shows the text [id] briefly. */
fun toast(context: Context, @StringRes id: Int) {
    Toast.makeText(context, id, Toast.LENGTH_SHORT).show()
}
