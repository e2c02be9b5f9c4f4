/*
 * Stands in for Google Play services' Status (com.google.android.gms:play-services-basement), which
 * cannot run here without the Play services app: the outcome code of a call, 0 being success.
 */
package com.google.android.gms.common.api

class Status(val statusCode: Int) {
    val isSuccess: Boolean get() = statusCode == 0
}
