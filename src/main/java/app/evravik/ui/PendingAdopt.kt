package app.evravik.ui

/**
 * Ein vorgemerkter Stein, der noch nicht übernommen wurde.
 */
internal data class PendingAdopt(
    val owner: String,
    val name: String,
    val seed: Long,
    val kind: String,
)
