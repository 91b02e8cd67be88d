package com.telverix.hydra.android.sdk.network

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineControlledHelper.performJob(forceStart: Boolean, delayDuration: Long, block: suspend () -> Unit) = coroutineScope {
    val job = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
        delay(delayDuration)
        block()
    }
    job.invokeOnCompletion {
        activeJobs.compareAndSet(job, null)
    }
    // forceStart overwrites the slot without cancelling its holder; otherwise the job starts only
    // if the slot was empty.
    if (forceStart) {
        activeJobs.set(job)
        job.start()
    } else if (activeJobs.compareAndSet(null, job)) {
        job.start()
    }
}
