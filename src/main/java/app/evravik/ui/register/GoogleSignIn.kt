package app.evravik.ui.register

import android.content.Context
import stubsignin.StubSignIn

/**
 * Google sign-in. The sign-in service is the stand-in in stubs/signin; what it hands back goes to
 * [app.evravik.data.remote.Api.googleAuth].
 */
object GoogleSignIn {
    /** Whether this device can sign in with Google. */
    fun available(context: Context): Boolean = StubSignIn.available(context)

    /** Lets the user choose an account for [clientId]: its e-mail and ID token, or null when cancelled. */
    suspend fun signIn(context: Context, clientId: String): StubSignIn.Credential? = StubSignIn.signIn(context, clientId)
}
