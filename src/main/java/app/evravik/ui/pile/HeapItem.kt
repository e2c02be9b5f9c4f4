package app.evravik.ui.pile

/**
 * One drawable thing in the pile. The seed drives its shape; the eye is the
 * optional id it refers to.
 */
data class HeapItem(
    val seed: Long,
    val eye: String?,
    val kind: String,
    val mark: String? = null,
    val photo: Boolean = false,
    val voice: Boolean = false,
)
