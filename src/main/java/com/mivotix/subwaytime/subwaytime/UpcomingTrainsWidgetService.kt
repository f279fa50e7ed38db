/*
 * Supplies the collection view factory for the upcoming-trains widget by decoding the train list
 * passed as JSON in the intent.
 */
package com.mivotix.subwaytime.subwaytime

import android.content.Intent
import android.widget.RemoteViewsService
import app.bus.TrainInfo
import app.bus.TrainWidgetFactory
import com.google.gson.Gson

class UpcomingTrainsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val json = intent.getStringExtra(UpcomingTrainsWidget.TRAINS_EXTRA_KEY)
        val gson = Gson()
        // A missing extra yields an empty list rather than an error.
        val trains = if (json != null) {
            gson.fromJson(json, Array<TrainInfo>::class.java).toList()
        } else {
            emptyList()
        }
        return TrainWidgetFactory(applicationContext, intent, trains)
    }
}
