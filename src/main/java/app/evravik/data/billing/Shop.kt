package app.evravik.data.billing

object Shop {
    const val UNLOCK = "adoption_unlock"
    const val EYES_WOBBLY = "eyes_wobbly"
    const val EYES_SLEEPY = "eyes_sleepy"
    const val EXTRA_STONE = "extra_stone"
    const val GIFT_STONE = "gift_stone"

    val all = listOf(UNLOCK, EXTRA_STONE, GIFT_STONE, EYES_WOBBLY, EYES_SLEEPY)
    /**
     * Maps eye style names to product keys. `buy` checks its values.
     */
    val eyeProducts = mapOf("wobbly" to EYES_WOBBLY, "sleepy" to EYES_SLEEPY)

    /** The post bags the shop sells, by product id. */
    val bags = listOf("post_bag_10", "post_bag_30")
    /** The product ids of a single paid post, one per tier. */
    val postSingles = listOf("post_seen", "post_rare", "post_special")
}
