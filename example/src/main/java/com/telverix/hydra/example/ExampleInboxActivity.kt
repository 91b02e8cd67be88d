/*
 * Hosts InboxFragment in a FrameLayout built in code. The container's id is kept across recreation
 * so the fragment manager can reattach the restored fragment to a container with the same id.
 */
package com.telverix.hydra.example

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.telverix.hydra.inbox.ui.view.InboxFragment

/** The app's notification centre: the SDK's inbox fragment, which brings its own toolbar. */
class ExampleInboxActivity : AppCompatActivity() {
    private var containerId = View.NO_ID
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply {
            // The saved id is reused; a fresh generateViewId() after restore would leave the
            // restored fragment without a matching container.
            id = savedInstanceState?.getInt(STATE_CONTAINER_ID, View.NO_ID)?.takeIf { it != View.NO_ID }
                ?: View.generateViewId()
        }
        containerId = container.id
        setContentView(container)
        // Only the first creation adds the fragment; after a restore the manager already holds it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(container.id, InboxFragment()).commitNow()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CONTAINER_ID, containerId)
    }

    private companion object {
        const val STATE_CONTAINER_ID = "container_id"
    }
}
