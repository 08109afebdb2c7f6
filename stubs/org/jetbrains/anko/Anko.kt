// Stand-in for Anko Commons, which no registry here serves: the three functions that this app calls,
// written from its calls.
package org.jetbrains.anko

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** A Bundle holding each pair; the app passes strings and numbers. */
fun bundleOf(vararg params: Pair<String, Any?>): Bundle = Bundle().apply {
    for ((key, value) in params) {
        when (value) {
            null, is String -> putString(key, value as String?)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported bundle value for $key: ${value.javaClass}")
        }
    }
}

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** One background thread: the blocks run off the main thread, in the order they were given; a failure is logged. */
private val backgroundExecutor = Executors.newSingleThreadExecutor { Thread(it, "doAsync").apply { isDaemon = true } }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "The background block failed", e)
            throw e
        }
    }
}

/** Runs [f] on the main thread, posted there from any other; false when the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
