package app.evravik.domain.usecase

import java.time.LocalDate

/**
 * Un día del diario, ya resuelto para mostrar.
 */
data class DiaryEntry(
    val day: Int,
    val date: LocalDate,
    val text: String,
    val notes: List<String> = emptyList(),
    /** Eventos del día, ya como frase; un evento repetido aparece una sola vez. */
    val events: List<String> = emptyList(),
)
