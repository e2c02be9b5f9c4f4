package app.evravik.ui.stone

/** Bounces the stone when the sensor listener reports a change. */
internal suspend fun bounceOnSensorChange(motion: StoneMotion) {
    // Delegates entirely to bounce; no sensor value is passed along.
    bounce(motion)
}
