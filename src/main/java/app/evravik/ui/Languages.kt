package app.evravik.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

// The supported languages, each labelled in its own language — a Spanish
// reader should recognise "Español", not an English "Spanish".
object Languages {
    /**
     * Each code here also needs an entry in Legal's slugs, or its legal pages open in English.
     */
    val all: List<Pair<String, String>> = listOf(
        "de" to "Deutsch",
        "en" to "English",
        "es" to "Español",
        "fr" to "Français",
        "pt" to "Português",
        "it" to "Italiano",
        "tr" to "Türkçe",
        "pl" to "Polski",
        "ja" to "日本語",
    )

    /** [all] with each language's locale tag, as [apply] sets it. */
    val supported: List<Triple<String, String, String>> =
        all.map { (code, name) -> Triple(code, name, if (code == "pt") "pt-BR" else code) }

    /**
     * A language outside this set is never reported; callers fall back to the phone's or English.
     */
    private val codes = all.map { it.first }.toSet()

    // The language the phone speaks, when the app has it; otherwise English.
    fun fromPhone(): String = Locale.getDefault().language.takeIf { it in codes } ?: "en"

    /**
     * An unknown code is returned unchanged as its own label.
     */
    fun name(code: String): String = all.firstOrNull { it.first == code }?.second ?: code

    // Hand the whole app over to this language; Portuguese is set as Brazilian Portuguese.
    fun apply(code: String) {
        val tag = if (code == "pt") "pt-BR" else code
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    // What the app is actually speaking right now, whether the reader chose it or
    // simply inherited the phone's.
    fun current(): String =
        AppCompatDelegate.getApplicationLocales().get(0)?.language?.takeIf { it in codes } ?: fromPhone()
}
