/*
 * Three release flags; any is true when at least one is set.
 */
package app.evravik.domain.usecase

data class Release(val burden: Boolean = false, val photo: Boolean = false, val voice: Boolean = false) {
	val any get() = burden || photo || voice
}
