/*
 * Gives the favorite-stations list widget its row factory: the favorites JSON comes from the
 * intent extra, and `"[]"` stands in when the extra is absent.
 */
package com.mivotix.subwaytime.subwaytime

import android.content.Intent
import android.widget.RemoteViewsService
import app.bus.StationWidgetFactory

class FavoriteStationsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val jsonString = intent.getStringExtra("favorite_stops_data_key")
        return StationWidgetFactory(applicationContext, jsonString ?: "[]")
    }
}
