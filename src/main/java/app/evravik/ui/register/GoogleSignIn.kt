package app.evravik.ui.register

import android.content.Context
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.ui.Languages
import app.evravik.ui.toast
import stubsignin.StubSignIn

/**
 * Google sign-in. The sign-in service is the stand-in in stubs/signin; what it hands back goes to
 * [Api.googleAuth].
 */
object GoogleSignIn {
    /** Whether this device can sign in with Google. */
    fun available(context: Context): Boolean = StubSignIn.available(context)

    /** Lets the user choose an account for [clientId]: its e-mail and ID token, or null when cancelled. */
    suspend fun signIn(context: Context, clientId: String): StubSignIn.Credential? = StubSignIn.signIn(context, clientId)
}

/**
 * Signs in with Google for [clientId] and hands the session to [onLoggedIn] like a code login,
 * in the app's current language. A cancelled choice does nothing; a failed exchange is told.
 */
suspend fun googleLogin(context: Context, clientId: String, onLoggedIn: (String, String, Api.RegisterRes) -> Unit) {
    val account = GoogleSignIn.signIn(context, clientId) ?: return
    val language = Languages.current()
    try {
        val res = Api.googleAuth(Api.GoogleAuthReq(account.idToken, language))
        onLoggedIn(account.email, language, Api.RegisterRes(res.ownerId, res.token, res.confirmed))
    } catch (e: Api.ApiException) {
        toast(context, if (e.code == 0) R.string.login_offline else R.string.google_failed)
    }
}
