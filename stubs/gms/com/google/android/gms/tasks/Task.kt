/*
 * Stands in for Google Play services' Tasks API (com.google.android.gms:play-services-tasks), which
 * cannot run here without the Play services app: a result that arrives once, as a value or as a
 * failure. Only the members the app calls.
 */
package com.google.android.gms.tasks

/**
 * One pending result. Listeners added after it arrived hear of it at once; each hears once.
 */
open class Task<T> {
    private var done = false
    private var result: T? = null
    private var failure: Exception? = null
    private val onSuccess = mutableListOf<OnSuccessListener<in T>>()
    private val onFailure = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        val now = synchronized(this) {
            if (!done) onSuccess += listener
            done && failure == null
        }
        @Suppress("UNCHECKED_CAST")
        if (now) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        val now = synchronized(this) {
            if (!done) onFailure += listener
            if (done) failure else null
        }
        if (now != null) listener.onFailure(now)
        return this
    }

    /** Completes with [value]; a second completion is ignored. */
    internal fun setResult(value: T) {
        val listeners = synchronized(this) {
            if (done) return
            done = true
            result = value
            onSuccess.toList().also { onSuccess.clear(); onFailure.clear() }
        }
        listeners.forEach { it.onSuccess(value) }
    }

    /** Fails with [e]; a second completion is ignored. */
    internal fun setException(e: Exception) {
        val listeners = synchronized(this) {
            if (done) return
            done = true
            failure = e
            onFailure.toList().also { onSuccess.clear(); onFailure.clear() }
        }
        listeners.forEach { it.onFailure(e) }
    }

    internal companion object {
        fun <T> done(value: T): Task<T> = Task<T>().apply { setResult(value) }
        fun <T> failed(e: Exception): Task<T> = Task<T>().apply { setException(e) }
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** Cancels a pending request; the app passes none. */
abstract class CancellationToken
