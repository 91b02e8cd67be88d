/*
 * Runs the example app once under Robolectric. TestExampleApplication points the app at a local
 * StandInBackend before the host's own onCreate. The test waits for the SDK's flow callback, then
 * launches ExampleActivity. It checks the user state the callback reported and prints what the
 * screen shows and which requests the backend received.
 */
package com.telverix.hydra.example

import android.widget.TextView
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.actAsDevice
import com.telverix.hydra.android.sdk.state.UserState
import com.telverix.hydra.stubs.StandInBackend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the example app under Robolectric against the stand-in backend and prints the SDK's log.
 * The stand-in's config picks the flow: -Dhydra.example.visitorFlow=false gives the legacy flow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestExampleApplication::class)
class ExampleStart {

    @Test
    fun start() {
        // The latch is counted down by the callback set in watchFlow; 20 seconds bounds the wait.
        assertTrue("the SDK's flow did not finish", flowDone.await(20, TimeUnit.SECONDS))
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val shown = (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        println("ExampleActivity shows: $shown")
        // With the visitor flow the SDK must end as VISITOR; without it, as LEGACY_REGISTERED.
        assertEquals(if (visitorFlow) UserState.VISITOR else UserState.LEGACY_REGISTERED, flowState)
        println("Stand-in backend received: " + backend.requests.joinToString { "${it.method} ${it.path}" })
    }

    companion object {
        /**
         * Read from the same property that TestExampleApplication uses for visitorTrackingEnabled,
         * so the expectation and the backend agree. It defaults to true.
         */
        private val visitorFlow = System.getProperty("hydra.example.visitorFlow", "true").toBoolean()
        /**
         * Set by TestExampleApplication.onCreate, so stopBackend needs the application to have
         * started.
         */
        internal lateinit var backend: StandInBackend
        private val flowDone = CountDownLatch(1)
        private var flowState: UserState? = null

        @BeforeClass @JvmStatic
        fun watchFlow() {
            ShadowLog.stream = System.out
            HydraAPI.setFlowInitializedCallback { flowState = it; flowDone.countDown() }
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            backend.close()
            HydraAPI.clearInstances()
        }
    }
}

/**
 * The example app on a Robolectric "device": first the device's state and the stand-in backend
 * that the settings point at, then the host's own onCreate.
 */
class TestExampleApplication : ExampleApplication() {
    override fun onCreate() {
        // The backend starts first, because its port, and so baseUrl, exists only once it runs.
        actAsDevice()
        ExampleStart.backend = StandInBackend().apply {
            visitorTrackingEnabled = System.getProperty("hydra.example.visitorFlow", "true").toBoolean()
        }
        // Set as system properties before super.onCreate, which reads them when building
        // HydraConfig.
        System.setProperty("hydra.example.baseUrl", ExampleStart.backend.baseUrl)
        System.setProperty("hydra.example.sslPublicKey", ExampleStart.backend.pin)
        super.onCreate()
    }
}
