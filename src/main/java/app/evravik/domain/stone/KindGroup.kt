/*
 * Lists four groups, NATURE, CITY, TRAVEL and SPECIAL, carrying no further data.
 */
package app.evravik.domain.stone

enum class KindGroup {
    NATURE,
    CITY,
    TRAVEL,
    SPECIAL,
}
