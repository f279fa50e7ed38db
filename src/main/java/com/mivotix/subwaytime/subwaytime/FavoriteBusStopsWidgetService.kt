/*
 * Hands the favorites JSON from the widget's intent to FavoritesViewsFactory, using an empty array
 * when the extra is absent.
 */
package com.mivotix.subwaytime.subwaytime

import android.content.Intent
import android.widget.RemoteViewsService

class FavoriteBusStopsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val jsonString = intent.getStringExtra("favorite_stops_data_key")
        return FavoritesViewsFactory(this.applicationContext, jsonString ?: "[]")
    }
}
