package app.evravik.ui.register

import java.time.LocalDate

/** What the register form hands on: the trimmed name, the lowercased email, the birth date and the language picked. */
data class Registration(
    val name: String,
    val email: String,
    val birth: LocalDate,
    val language: String,
)
