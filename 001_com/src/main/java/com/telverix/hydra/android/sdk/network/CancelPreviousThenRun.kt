package com.telverix.hydra.android.sdk.network

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield

suspend fun <T> CoroutineControlledHelper.cancelPreviousThenRun(block: suspend () -> T) = coroutineScope {
    // Lazy, so block runs only after this task claims the slot; await starts it.
    val newTask = async(start = CoroutineStart.LAZY) { block() }
    newTask.invokeOnCompletion {
        activeTask.compareAndSet(newTask, null)
    }

    // Cancel each holder until the slot is free.
    while (!activeTask.compareAndSet(null, newTask)) {
        activeTask.get()?.cancelAndJoin()
        yield() // let other coroutines run before trying to claim the slot again
    }
    newTask.await()
}
