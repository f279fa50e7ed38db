// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which comes only as
// AARs that need Play services on a device. It sends nothing: each event is written to the
// Android log under the tag "FirebaseAnalytics", so a run can see what the app reports.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val fields = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i("FirebaseAnalytics", "$name {$fields}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
