package app.evravik.domain.model

/**
 * The known eye (lens) ids.
 */
object Eyes {
    const val WOBBLY = "wobbly"
    const val SLEEPY = "sleepy"
    /**
     * FOUNDER and THREE are listed in all but never in shop.
     */
    const val FOUNDER = "founder"
    const val THREE = "three"

    /** Every lens id. */
    val all: List<String> = listOf(WOBBLY, THREE, FOUNDER, SLEEPY)

    /** The lens ids offered in the shop. */
    val shop: List<String> = listOf(WOBBLY, SLEEPY)
}
