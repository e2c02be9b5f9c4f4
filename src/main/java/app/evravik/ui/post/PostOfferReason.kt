package app.evravik.ui.post

/**
 * Why a paywall sheet is open.
 */
enum class PostOfferReason { DAILY_LIMIT, PAYMENT }
