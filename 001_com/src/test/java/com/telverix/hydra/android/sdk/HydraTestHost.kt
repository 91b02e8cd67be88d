package com.telverix.hydra.android.sdk

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.content.pm.Signature
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.network.SslCircuitBreaker
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.stubs.StandInBackend
import org.junit.Assert.assertTrue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * What a host app does in the tests: starts the stand-in backend, initializes the SDK against it
 * and waits for the flow to settle. [close] stops the backend and drops the SDK's singletons.
 */
class HydraTestHost(configure: StandInBackend.() -> Unit = {}) : AutoCloseable {
    val backend = StandInBackend().apply(configure)
    val app: Application = RuntimeEnvironment.getApplication().apply { actAsDevice() }

    fun config(accountId: String = "acc-1", build: HydraConfig.Builder.() -> Unit = {}): HydraConfig =
        HydraConfig.Builder(app, accountId).baseURL(backend.baseUrl).sslPublicKey(backend.pin).apply(build).build()

    /** Initializes the SDK and returns the state its flow settled in. */
    fun initialize(config: HydraConfig = config()): UserState {
        val done = CountDownLatch(1)
        var state: UserState? = null
        HydraAPI.setFlowInitializedCallback { state = it; done.countDown() }
        HydraAPI.initialize(app, config)
        assertTrue("the SDK's flow did not finish", done.await(20, TimeUnit.SECONDS))
        return state!!
    }

    /** Waits until what the backend holds satisfies [condition]. */
    fun awaitBackend(seconds: Long = 20, condition: StandInBackend.() -> Boolean) =
        awaitQueue(seconds, "the backend did not get what was expected") { backend.condition() }

    /** Waits until [condition] holds on this host. */
    fun awaitQueue(
        seconds: Long = 20,
        message: String = "the SDK did not reach the expected state",
        condition: HydraTestHost.() -> Boolean
    ) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue(message, System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * Waits for the unique work [name] and returns the parameters WorkManager would run it with,
     * the input it stored included, so a test can run the worker as WorkManager does.
     */
    fun workParameters(name: String): WorkerParameters {
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        lateinit var work: WorkInfo
        awaitQueue { workManager.getWorkInfosForUniqueWork(name).get().singleOrNull()?.also { work = it } != null }
        // Room reads stay off the main thread.
        val input = Executors.newSingleThreadExecutor().submit<Data> {
            workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input
        }.get()
        return WorkerParameters(
            work.id, input, work.tags, WorkerParameters.RuntimeExtras(), 0, workManager.configuration.executor,
            workManager.workTaskExecutor, workManager.configuration.workerFactory,
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
    }

    private val activities = mutableListOf<ActivityController<out Activity>>()

    /** Starts and resumes an activity, as the app's user would; [close] finishes it. */
    fun <T : Activity> startActivity(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { activities.add(it) }

    init {
        // Calls still running from the last test may have tripped the breaker after it closed.
        SslCircuitBreaker.recordSuccess()
    }

    /**
     * Forgets the SDK's instances and, as a new process would, its default config and its SSL
     * breaker: work still running then finds no SDK instead of making one before the app
     * initializes again.
     */
    fun relaunch() {
        SslCircuitBreaker.recordSuccess()
        HydraAPI.clearInstances()
        HydraAPI::class.java.getDeclaredField("defaultConfig").apply { isAccessible = true }.set(null, null)
    }

    override fun close() {
        // The process outlives each test here: finish its activities and unhook the app's
        // lifecycle observers, so the next test's app gets its own.
        activities.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        LifecycleManager.lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        LifecycleManager.lifecycleObserver = null
        LifecycleManager.activityObserver = null
        backend.close()
        relaunch()
        HydraRoomDB.INSTANCE?.close()
        HydraRoomDB.INSTANCE = null
    }
}

/**
 * Gives the app what a device gives it and Robolectric does not: an Android id, a signed package,
 * and its manifest's content providers created at start (they start
 * lifecycle-process and WorkManager).
 */
fun Application.actAsDevice() {
    Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures =
        arrayOf(Signature("3082012a30d1a00302010202"))
    packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
    }
}

/** What [open] returns to four threads that call it at the same moment. */
fun <T> openedAtOnce(open: () -> T): Set<T> {
    val barrier = CyclicBarrier(4)
    val pool = Executors.newFixedThreadPool(4)
    try {
        return (1..4).map { pool.submit<T> { barrier.await(); open() } }.map { it.get() }.toSet()
    } finally {
        pool.shutdown()
    }
}
