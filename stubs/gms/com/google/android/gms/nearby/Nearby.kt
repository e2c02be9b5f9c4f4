/*
 * Stands in for Google Play services' Nearby (com.google.android.gms:play-services-nearby), which
 * is not served here and needs the Play services app: the entry point to Nearby Connections.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    /** A new endpoint of this process; see [ConnectionsClient]. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}
