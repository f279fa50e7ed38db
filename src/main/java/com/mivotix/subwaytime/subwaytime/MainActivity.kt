package com.mivotix.subwaytime.subwaytime

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WidgetUsageTracker.trackWidgetChanges(this)
    }

    companion object {
        // A placeholder Mixpanel project token; a release build puts the real one here.
        const val apiKey = "mixpanel-project-token-placeholder"
    }
}
