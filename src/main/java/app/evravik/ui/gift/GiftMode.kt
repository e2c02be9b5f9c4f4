/*
 * Enum with two fixed values, SEND and LIST, and no behaviour of its own.
 */
package app.evravik.ui.gift

enum class GiftMode { SEND, LIST }
