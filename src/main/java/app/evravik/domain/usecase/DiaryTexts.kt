package app.evravik.domain.usecase

/**
 * Textos del diario: la cotidiana, el primer día, las variantes, la espera y el desbloqueo. [events]
 * traduce el tipo de un [app.evravik.domain.model.StoneEvent] a frase; lo que no
 * esté ahí se descarta.
 */
class DiaryTexts(
    val common: String,
    val first: String,
    val variants: Array<String>,
    val waiting: String,
    val unlocked: String,
    val events: Map<String, String> = emptyMap(),
)
