package com.telverix.hydra.example

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.telverix.hydra.android.sdk.HydraAPI

/**
 * The app's one screen, on which the SDK's in-app and gamification UI show; it shows the SDK's
 * user state.
 */
class ExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            // When the SDK gives no default instance, the safe call makes the screen read "null"
            // instead of crashing.
            text = "Hydra user state: ${HydraAPI.getDefaultInstance(this@ExampleActivity)?.getCurrentUserState()}"
        })
    }
}
