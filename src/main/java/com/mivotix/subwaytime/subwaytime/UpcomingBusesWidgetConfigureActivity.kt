/*
 * Lets the user bind a newly placed bus widget to one of their saved favorite bus stops. onCreate
 * reads the widget id from the launching intent and wires the views. loadFavorites then reads a
 * JSON list of favorites off the main thread and shows either an empty message or a tappable list.
 * A tap stores the chosen stop under keys suffixed with the widget id, asks UpcomingBusesWidget to
 * redraw that widget, and returns RESULT_OK with the id. Leaving any other way keeps the canceled
 * result.
 */
package com.mivotix.subwaytime.subwaytime

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.bus.BusStopAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpcomingBusesWidgetConfigureActivity : Activity() {

    /**
     * Starts invalid and is replaced in onCreate; saveStop and the returned result both depend on
     * it, so it must be set before any row can be tapped.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var listView: ListView
    private lateinit var noFavoritesMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the result to CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.upcoming_buses_widget_configure)

        // Find the widget id from the intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If this activity was started with an intent without an app widget ID,
        // finish.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result set above is still RESULT_CANCELED, so nothing gets configured.
            finish()
            return
        }

        listView = findViewById(R.id.stops_list)
        noFavoritesMessage = findViewById(R.id.no_favorites_message)

        // Leaves without calling setResult again, so the result stays canceled.
        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            finish()
        }

        loadFavorites()
    }

    fun loadFavorites() {
        CoroutineScope(Dispatchers.Main).launch {
            // The preferences are read on the IO dispatcher, and the view updates below resume on
            // the main thread.
            val favorites = withContext(Dispatchers.IO) {
                val sharedPref =
                    applicationContext.getSharedPreferences("widget_preferences", MODE_PRIVATE)
                // A missing key gives null, which is treated the same as an empty list of
                // favorites.
                val jsonString = sharedPref.getString("favorite_bus_stops", null)
                if (jsonString != null) {
                    BusFavorite.parseList(jsonString)
                } else {
                    emptyList()
                }
            }

            if (favorites.isEmpty()) {
                listView.visibility = View.GONE
                noFavoritesMessage.visibility = View.VISIBLE
                noFavoritesMessage.text = getString(R.string.no_bus_stops_saved)
            } else {
                listView.visibility = View.VISIBLE
                noFavoritesMessage.visibility = View.GONE

                val adapter = BusStopAdapter(this@UpcomingBusesWidgetConfigureActivity, favorites)
                listView.adapter = adapter

                // position indexes the same list handed to the adapter, so row order must match
                // list order.
                listView.setOnItemClickListener { _, _, position, _ ->
                    val selectedStop = favorites[position]
                    // Only use the default route ID if the default route index is valid
                    val defaultRouteId = if (selectedStop.defaultRouteIndex > -1 && selectedStop.defaultRouteIndex < selectedStop.routes.size) {
                        // Example: index 1 with three routes picks routes[1]; an index of -1 or 3
                        // yields an empty string, which saveStop then skips.
                        selectedStop.routes[selectedStop.defaultRouteIndex].routeId
                    } else {
                        ""
                    }
                    saveStop(selectedStop.stopId, selectedStop.stopName, selectedStop.direction, defaultRouteId)
                    val appWidgetManager = AppWidgetManager.getInstance(this@UpcomingBusesWidgetConfigureActivity)
                    val widgetProvider = UpcomingBusesWidget()
                    // Redraws right away so the widget shows the chosen stop without waiting for a
                    // scheduled update.
                    widgetProvider.refreshWidget(this@UpcomingBusesWidgetConfigureActivity, appWidgetManager, appWidgetId)

                    val resultValue = Intent()
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    setResult(Activity.RESULT_OK, resultValue)
                    finish()
                }
            }
        }
    }

    /**
     * Each key carries the widget id so several widgets keep separate stops; an empty route id
     * writes no route key, so any value already stored for this id stays.
     */
    private fun saveStop(stopId: String, stopName: String, direction: String, defaultRouteId: String) {
        val prefs = getSharedPreferences("upcoming_buses_widget_prefs", MODE_PRIVATE).edit()
        prefs.putString("stop_id_$appWidgetId", stopId)
        prefs.putString("stop_name_$appWidgetId", stopName)
        prefs.putString("stop_direction_$appWidgetId", direction)
        if (defaultRouteId.isNotEmpty()) {
            prefs.putString("stop_default_route_id_$appWidgetId", defaultRouteId)
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the refresh
        // that follows can already read the new values.
        prefs.apply()
    }
}
