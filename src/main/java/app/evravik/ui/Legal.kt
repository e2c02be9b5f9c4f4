package app.evravik.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

// The legal pages — imprint, privacy, terms and withdrawal — opened on the
// website in the reader's language.
object Legal {
    /**
     * Page.ordinal indexes each slug list, so adding or reordering pages means updating every
     * language's list to match.
     */
    enum class Page { IMPRINT, PRIVACY, TERMS, WITHDRAWAL }

    // The page slug per language, in the order of Page.
    private val slugs: Map<String, List<String>> = mapOf(
        //                  imprint          privacy        terms                  withdrawal
        "de" to listOf("impressum", "datenschutz", "nutzungsbedingungen", "widerruf"),
        "en" to listOf("imprint", "privacy", "terms", "withdrawal"),
        "es" to listOf("aviso-legal", "privacidad", "condiciones", "desistimiento"),
        "fr" to listOf("mentions-legales", "confidentialite", "conditions", "retractation"),
        "pt" to listOf("informacoes-legais", "privacidade", "termos", "arrependimento"),
        "it" to listOf("note-legali", "privacy", "condizioni", "recesso"),
        "tr" to listOf("kunye", "gizlilik", "kullanim-kosullari", "cayma"),
        "pl" to listOf("nota-prawna", "prywatnosc", "regulamin", "odstapienie"),
        // Japanese uses the English slugs.
        "ja" to listOf("imprint", "privacy", "terms", "withdrawal"),
    )

    fun url(page: Page, language: String?): String {
        // A null or unlisted language falls back to English.
        val lang = language?.takeIf(slugs::containsKey) ?: "en"
        return "https://site.example/$lang/${slugs.getValue(lang)[page.ordinal]}/"
    }

    fun open(context: Context, page: Page, language: String?) {
        // With no app able to open web links, startActivity throws ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url(page, language))))
    }
}
