/*
 * Shares, as a flow, the id of the stone to open; null means none.
 */
package app.evravik.ui.secret

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Comunica alla UI quale pietra va aperta subito.
 */
object SecretOpen {
    val request = MutableStateFlow<String?>(null)
}
