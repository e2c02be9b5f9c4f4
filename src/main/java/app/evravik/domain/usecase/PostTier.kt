/*
 * Tiers a stone kind posts under, each priced differently.
 */
package app.evravik.domain.usecase

enum class PostTier { FREE, RARE, SPECIAL }
