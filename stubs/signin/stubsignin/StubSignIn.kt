/*
 * Stand-in for Google's sign-in service: the account chooser that Google Play services shows and
 * the ID token Google issues for the chosen account. That service is not rebuilt here and cannot
 * run on these machines. This plain stand-in asks for an account e-mail in a dialog and hands the
 * app a token "stub-id-token." + base64url (no padding) of the e-mail's UTF-8 bytes, which is what
 * the server stand-in (stubs/server) accepts at POST /v1/auth/google.
 *
 * It is on only while the system property "evravik.google.stub" is "on" (the server stand-in
 * reports Google sign-in in GET /v1/info under the same property); off, the app hides its button.
 */
package stubsignin

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import java.util.Base64
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object StubSignIn {
    /** The system property that turns the stand-in on ("on"). */
    const val PROPERTY = "evravik.google.stub"

    /** The chosen account: its e-mail and the ID token for it. */
    data class Credential(val email: String, val idToken: String)

    /** The e-mail entered last, offered again the next time. */
    private var lastEmail = ""

    fun available(context: Context): Boolean = System.getProperty(PROPERTY) == "on"

    /** The token the server stand-in accepts for [email]. */
    fun idToken(email: String): String =
        "stub-id-token." + Base64.getUrlEncoder().withoutPadding().encodeToString(email.toByteArray(Charsets.UTF_8))

    /**
     * Shows the account dialog on [context] (an Activity) and returns the credential, or null when
     * the dialog is cancelled or left blank. [clientId] is not checked.
     */
    suspend fun signIn(context: Context, clientId: String): Credential? = suspendCancellableCoroutine { cont ->
        val field = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = "E-mail"
            setText(lastEmail)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle("Choose an account (Google sign-in stand-in)")
            .setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val email = field.text.toString().trim()
                if (email.isNotEmpty()) lastEmail = email
                if (cont.isActive) cont.resume(email.takeIf { it.isNotEmpty() }?.let { Credential(it, idToken(it)) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (cont.isActive) cont.resume(null) }
            .show()
        cont.invokeOnCancellation { dialog.dismiss() }
    }
}
