package app.evravik.ui.gift

/** The steps of the gift redeem flow. */
enum class GiftStep { ENTER, CHECKING, INVALID, REDEEMED, OFFER, FORM, LOGIN, CODE, REDEEMING }
