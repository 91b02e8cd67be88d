package com.telverix.hydra.android.sdk

import android.app.Application
import android.content.pm.Signature
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.stubs.StandInBackend
import org.junit.Assert.assertTrue
import java.util.concurrent.CountDownLatch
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

    override fun close() {
        backend.close()
        HydraAPI.clearInstances()
        HydraRoomDB.INSTANCE?.close()
        HydraRoomDB.INSTANCE = null
    }
}

/** Gives the app what a device has and Robolectric does not: an Android id and a signed package. */
fun Application.actAsDevice() {
    Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures =
        arrayOf(Signature("3082012a30d1a00302010202"))
}
