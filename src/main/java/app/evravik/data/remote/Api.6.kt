package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {
    /**
     * Defaults let decoding succeed when any of these fields is absent.
     */
    @Serializable
    data class Info(
        val founderWindowOpen: Boolean = false,
        val googleSignIn: Boolean = false,
        val googleClientId: String? = null,
    )

    @Serializable
    data class Journey(val points: List<JourneyPoint>, val countries: List<String>, val km: Int)

}
