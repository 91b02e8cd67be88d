/*
 * Keeps one process-wide theme mode, starting at NONE, and tells registered listeners when it
 * changes. A write compares and swaps the value under a lock, and only a real change triggers
 * notification, which runs after the lock is released. Listeners run on the main thread: inline
 * when the caller is already on it, otherwise posted through a main-looper handler.
 */
package com.telverix.hydra.gamification

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the current gamification theme mode.
 *
 * Listeners fire on main thread on every theme change.
 */
internal object GamificationThemeStore {

    private const val TAG = "GamThemeStore"
    private val lock = Any()

    @Volatile
    private var storedTheme: ThemeMode = ThemeMode.NONE
    val theme: ThemeMode get() = storedTheme

    private val listeners = CopyOnWriteArrayList<ThemeChangeListener>()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun interface ThemeChangeListener {
        fun onThemeChanged(mode: ThemeMode)
    }

    /**
     * Idempotent: only fires listeners when the mode actually changes.
     */
    fun set(mode: ThemeMode): Boolean {
        // The compare and the write both happen under the lock, so if two threads set DARK from
        // NONE at once, one gets true and the other false, and listeners hear the change once.
        val changed = synchronized(lock) {
            if (storedTheme == mode) false
            else {
                storedTheme = mode
                true
            }
        }
        if (changed) {
            Log.d(TAG, "themeMode changed → $mode (${listeners.size} listeners)")
            notifyListeners(mode)
        }
        return changed
    }

    fun addListener(listener: ThemeChangeListener) {
        // Registering the same listener twice keeps a single entry, so it is called once per
        // change.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ThemeChangeListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners(mode: ThemeMode) {
        val dispatch = Runnable {
            listeners.forEach { listener ->
                try {
                    listener.onThemeChanged(mode)
                } catch (e: Exception) {
                    Log.e(TAG, "theme listener failed: ${e.message}", e)
                }
            }
        }
        // If the Looper cannot be queried, dispatch inline on the current thread.
        val onMain = try {
            Looper.myLooper() == Looper.getMainLooper()
        } catch (e: Throwable) {
            true
        }
        if (onMain) dispatch.run()
        else mainHandler.post(dispatch)
    }
}
