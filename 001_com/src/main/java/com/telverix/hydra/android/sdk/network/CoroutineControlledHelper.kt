package com.telverix.hydra.android.sdk.network

import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.utils.Logger
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

/** Class to provide the utilities to perform coroutine controlled operations. */
class CoroutineControlledHelper<T> {
  @VisibleForTesting val activeTask = AtomicReference<Deferred<T?>?>(null)
  private val activeJobs = AtomicReference<Job?>(null)

  /*Task queue to handle pending requests. These get processed once the active task completes.*/
  @VisibleForTesting val taskQueue = ConcurrentLinkedQueue<suspend () -> T?>()

  /**
   * For num below 2 the range is empty and the result is 1. Int arithmetic overflows past 12
   * factorial, so large retry counts can yield wrapped or negative values before the cap.
   */
  private fun factorial(num: Int) = (2..num).fold(1) { result, i -> result * i }

  /** This [retryIO] method will run coroutine block inside the retry mechanism until it runs
   * successfully for particular retry count.
   *
   * @param times = Represent number of retry attempts to be performed.
   * @param initialDelay = Represent the initial request delay
   * @param maxDelay = maximum delay time. This is to have a ceiling limit for our retry
   * mechanism delay.
   * @param factor = currently unused; the delay grows with the factorial of the attempt count.
   * @param requestType which determine the type of request for handling the synchronisation of
   * API calls. If "true" requestType then it will wait for response of the previous request.
   * @param timeout timeout value for each attempt to ensure the retry attempts have time boundary.
   * @param enableQueue if "true" and a task is active, the request is queued and run after it.
   * @param block suspend function block which will be executed inside retry mechanism.
   *
   * **/

  suspend fun retryIO(
      times: Int = 10,
      initialDelay: Long = 5000,
      maxDelay: Long = 120000,
      factor: Double = 2.0,
      requestType: Boolean = false,
      timeout: Long,
      enableQueue: Boolean = false,
      block: suspend () -> T
  ): T? {
    // Queueing needs both a running task and enableQueue; otherwise the call runs at once. The
    // caller receives the active task's result, not the result of its own queued block.
    if (isTaskActive() && enableQueue) {
      taskQueue.add {
        /*Queuing all the network calls till it completes its processing*/
        retryIO(times, initialDelay, maxDelay, factor, requestType, timeout, enableQueue, block)
      }
      /*Waiting till the initial task completion and as well for all the queues to process completion*/
      return activeTask.get()?.await() ?: throw IllegalStateException("No active task found")
    }
    var currentDelay = initialDelay
    repeat(times) {
      Logger.d("Retry Count:", "${it + 1}")
      try {
        // Only IOException and timeout lead to a retry; any other exception leaves the loop and
        // reaches the caller.
        return withTimeout(timeout) {
          /*Attempting the requests and returning back if it's succeed*/
          doBackgroundTask(requestType, block)
        }
      } catch (e: IOException) {
        /*An I/O failure just moves forward to retry.*/
      } catch (e: TimeoutCancellationException) {
        /*If the timeout occurs, it just moves forward to retry,*/
      }
      /*When you need to retry after IOException then we need to add delay to it. */
      delay(currentDelay)
      // Delay before attempt it+2 is initialDelay times (it+1) factorial, capped at maxDelay; with
      // 5000 it goes 5000, 10000, 30000, 120000, then stays at the 120000 cap. The first wait
      // always uses initialDelay unchanged.
      currentDelay = (initialDelay * factorial(it + 1)).coerceAtMost(maxDelay)
      Logger.d("Factorial Count :", "${factorial((it + 1))}")
      Logger.d("Current Delay :", "$currentDelay")
    }
    /*Final attempt once all the retries are used up*/
    return withTimeout(timeout) { doBackgroundTask(requestType, block) }
  }

  /** This method will execute provided [block] function in the background.
   *
   * @param requestType which determine the type of request for handling the synchronisation of
   * API calls. If "true" requestType then it will wait for response of the previous request.
   * @param block Actual function body which will be executed in the background
   *
   * **/

  private suspend fun doBackgroundTask(requestType: Boolean, block: suspend () -> T?) : T? {
    return if (requestType) {
      /*Joining the previous request if there is one, otherwise running a new one.*/
      joinPreviousOrRun(block)
    } else {
      /*cancelling previous request and running new requests,*/
      cancelPreviousThenRun(block)
    }
  }

  suspend fun cancelPreviousThenRun(block: suspend () -> T?): T? {
    return coroutineScope {
      /*Lazy, so the new task runs only after it claims the slot; await starts it.*/
      val newTask =
          async(start = CoroutineStart.LAZY) {
            // A failure reaches the caller, so retryIO can retry an IOException.
            withContext(Dispatchers.IO) {
                /*new request processing*/
                block()
            }
          }
      newTask.invokeOnCompletion {
        activeTask.compareAndSet(newTask, null)
      }
      // Each holder of the slot is cancelled and awaited until the slot is free, so two
      // cancel-style requests never overlap.
      while (!activeTask.compareAndSet(null, newTask)) {
        activeTask.get()?.cancelAndJoin()
        yield() // let other coroutines run before trying to claim the slot again
      }
      newTask.await()
    }
  }

  suspend fun joinPreviousOrRun(block: suspend () -> T?): T? {
    /*Awaits the active task if there is one*/
    activeTask.get()?.let {
        return@joinPreviousOrRun it.await()
    }
    return coroutineScope {
      val newTask =
          async(start = CoroutineStart.LAZY) {
            withContext(Dispatchers.IO) {
              runJoinedTask(block)
            }
          }

      // The compareAndSet clears the slot only if it still holds this task, so a newer active task
      // is left in place.
      newTask.invokeOnCompletion {
        /*Clearing the active task once this one completes*/
        activeTask.compareAndSet(newTask, null)
      }

      var result: T? = null
      /*Doing operations till it either success or it found the previous request for syncing*/
      while (true) {
        // Only the caller that installs newTask as the active task runs its block; a lazy task
        // that loses never starts.
        if (activeTask.compareAndSet(null, newTask)) {
          result = newTask.await()
          break
        }
        val currentTask = activeTask.get()
        // Another caller won the slot, so this one shares that task's result instead of repeating
        // the request.
        if (currentTask != null) {
          /*Waiting for the task which is processing it and returning it's result*/
          newTask.cancel()
          result = currentTask.await()
          break
        } else {
          /*The task completion is in progress, waiting for it to complete*/
          yield()
        }
      }
      /*Processing the queues till all the queues are processed.*/
      processQueue()
      result
    }
  }

  @VisibleForTesting
  suspend fun processQueue() {
    // poll can still return null if another caller drained the queue after the emptiness check.
    while (taskQueue.isNotEmpty()) {
      /*Executing all the queued request sequentially*/
      val nextTask = taskQueue.poll()
      if (nextTask != null) {
          /*Starting the process from the first request for all the queued requests*/
        nextTask()
      }
    }
  }

  @VisibleForTesting fun isTaskActive() = activeTask.get()?.isActive ?: false

  private fun isTaskJob() = activeJobs.get()?.isActive ?: false

  suspend fun performJob(
      delayDuration: Long,
      forceStart: Boolean = false,
      block: suspend () -> T
  ) {
    try {
      if (!isTaskJob() || forceStart) {
        coroutineScope {
          // The delay comes before the block, so work queued while the job waits is handled by the
          // same run.
          val newJob =
              launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                runAfterDelay(delayDuration, block)
              }

          newJob.invokeOnCompletion { activeJobs.compareAndSet(newJob, null) }

          // forceStart overwrites the slot without cancelling its holder.
          activeJobs.set(newJob)
          newJob.join()
        }
      }
    } catch (e: Exception) {
      /*Failures of the scheduled job are ignored.*/
    }
  }

  /**
   * This function is used to start a new task and wait for its completion. If a task is already
   * active and [forceStart] is false, it returns null without starting a new one.
   *
   * @param delayDuration: The delay duration between the task retries
   * @param block: The function to be executed as the task
   */
  suspend fun performActiveTask(
      delayDuration: Long,
      forceStart: Boolean = false,
      block: suspend () -> T
  ): T? {
    var result: T? = null
    // With forceStart a new task may be created while another is active, but it only runs if the
    // slot is free.
    if (!isTaskActive() || forceStart) {
      coroutineScope {
        val newTask: Deferred<T?> = async(start = CoroutineStart.LAZY) {
            withContext<T?>(Dispatchers.IO) {
                try {
                    block()
                } finally {
                    delay(delayDuration)
                }
            }
        }

          newTask.invokeOnCompletion { activeTask.compareAndSet(newTask, null) }

          // If another task is already active, this lazy task is cancelled unstarted and the
          // result stays null.
          if (activeTask.compareAndSet(null, newTask)) {
              result = newTask.await()
          } else {
              newTask.cancel()
          }
      }
    }
    return result
  }
}
