/*
 * Enumerates the seven thanks kinds as a fixed set of constants.
 */
package app.evravik.domain.usecase

enum class ThanksKind { EYES, UNLOCK, EXTRA_STONE, GIFT, POST_BAG, POST, OTHER }
