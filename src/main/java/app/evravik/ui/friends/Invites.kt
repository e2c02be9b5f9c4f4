/*
 * Builds localized invite links, mails them with a share-sheet fallback, and normalizes typed
 * invite codes.
 */
package app.evravik.ui.friends

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.evravik.R

// Translated slugs of the invite route per UI language; unknown/missing language falls back to English.
private val SLUGS = mapOf(
    "de" to "einladung", "en" to "invite", "es" to "invitacion", "fr" to "invitation",
    "pt" to "convite", "it" to "invito", "tr" to "davet", "pl" to "zaproszenie", "ja" to "invite"
)

// Builds the invite deep link for a code in the given UI language (null = English
// fallback), e.g. https://app.example/de/einladung/#c=ABC.
fun inviteLink(lang: String?, code: String): String {
    // A language is accepted only if SLUGS has it, so getValue below cannot throw; e.g. "nl"
    // becomes "en" with slug "invite".
    val l = if (lang != null && lang in SLUGS) lang else "en"
    return "https://app.example/$l/${SLUGS.getValue(l)}/#c=$code"
}

/**
 * Opens the mail app with a pre-filled invite. `email` may be null (the sender types the address
 * in their mail client). If the mail app can't be started, fall back to the system share sheet.
 */
fun sendInviteMail(context: Context, email: String?, name: String, link: String) {
    val subject = context.getString(R.string.invite_subject, name)
    val body = context.getString(R.string.invite_body, name, link)
    // Encoding keeps characters like + or spaces from breaking the mailto URI; a null address
    // gives an empty recipient.
    val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${email?.let { Uri.encode(it) } ?: ""}"))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
    // Any exception from startActivity, such as no app handling mailto, triggers the share-sheet
    // fallback.
    runCatching { context.startActivity(mail) }
        .onFailure { shareInvite(context, name, link) }
}

/** Fallback: the system share sheet (works even without a mail app installed). */
fun shareInvite(context: Context, name: String, link: String) {
    val text = context.getString(R.string.invite_body, name, link)
    // Reuses invite_body with the same arguments as the mail path, but no subject is attached.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, null))
}

// Normalizes a typed/pasted invite code: uppercases, keeps letters and digits, and truncates to 10 chars.
fun cleanInviteCode(input: String): String =
    input.uppercase().filter { c -> c.isLetterOrDigit() }.take(10)
