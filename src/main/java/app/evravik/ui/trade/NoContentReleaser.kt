package app.evravik.ui.trade

import app.evravik.data.remote.Parcels

/** No-op releaser for when there is nothing held to offer. */
private val NoContentReleaser: () -> Parcels.Content? = { null }
