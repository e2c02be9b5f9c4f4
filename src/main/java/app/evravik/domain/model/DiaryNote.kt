package app.evravik.domain.model

import kotlinx.serialization.Serializable

/**
 * One line in the shell's diary: a timestamp [at] and its [text].
 */
@Serializable
data class DiaryNote(val at: Long, val text: String)
