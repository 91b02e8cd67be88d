package com.telverix.hydra.android.sdk.network

import kotlinx.coroutines.Deferred

private class PerformActiveTaskCompletion(private val helper: CoroutineControlledHelper, private val newTask: Deferred<*>): (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Leaves the slot alone when another task already holds it.
        helper.activeTask.compareAndSet(newTask, null)
    }
}
