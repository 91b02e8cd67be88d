package com.telverix.hydra.android.sdk.network

import kotlinx.coroutines.Deferred

private class JoinPreviousOrRunCompletion(private val helper: CoroutineControlledHelper, private val newTask: Deferred<*>): (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Clears the slot only if no newer task has replaced newTask.
        helper.activeTask.compareAndSet(newTask, null)
    }
}
