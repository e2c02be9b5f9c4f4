package app.evravik.ui.stone

/** Spins the stone at the given velocity. */
suspend fun spinMotion(
    motion: StoneMotion,
    speed: Float,
) {
    // speed is passed through unchanged; no clamping or validation here.
    motion.spin(speed)
}
