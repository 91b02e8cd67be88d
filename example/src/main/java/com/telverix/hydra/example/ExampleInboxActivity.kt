package com.telverix.hydra.example

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.telverix.hydra.inbox.ui.view.InboxFragment

/** The app's notification centre: the SDK's inbox fragment, which brings its own toolbar. */
class ExampleInboxActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(container.id, InboxFragment()).commitNow()
        }
    }
}
