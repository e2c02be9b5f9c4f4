/*
 * Immutable, serializable account record of profile fields and status flags.
 */
package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; email, birthDate, city and language are
 * required.
 */
@Serializable
data class Account(
    val email: String,
    val birthDate: String,
    val city: String,
    val language: String,
    val ownerId: String? = null,
    val token: String? = null,
    val confirmed: Boolean = false,
    val cityFromLocation: Boolean = false,
    val profileComplete: Boolean = true,
    val googleLinked: Boolean = false,
    val needsLogin: Boolean = false,
)
