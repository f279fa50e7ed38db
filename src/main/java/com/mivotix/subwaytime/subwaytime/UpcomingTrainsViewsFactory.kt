package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.bus.BusArrival
import app.bus.LineColors

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// The factory that creates the list items for the upcoming trains widget.
class UpcomingTrainsViewsFactory(
    private val context: Context,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory{
    /**
     * Both lists stay empty until onDataSetChanged parses the intent extras, so getCount reports
     * zero before the first load.
     */
    private var upcomingBuses : List<BusArrival> = emptyList()
    private var busRoutes : List<BusRoute> = emptyList()

    private var stopId = ""
    private var stopName = ""
    private var isCompactView = false

    // Called once when the factory is created; reads the stop saved for this widget.
    override fun onCreate() {
        // Without the extra, the preference keys are built with the invalid id and normally find
        // nothing, leaving the stop id and name empty.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val prefs = context.getSharedPreferences("upcoming_buses_widget_prefs", Context.MODE_PRIVATE)
        // A missing stop id becomes an empty string, so the click URI in getViewAt can still be
        // built.
        stopId = prefs.getString("stop_id_$appWidgetId", null) ?: ""
        stopName = prefs.getString("stop_name_$appWidgetId", "") ?: ""
    }

    // This is called when the widget is updated.
    override fun onDataSetChanged() {
        // If either extra is missing, the lists from the previous load are kept rather than
        // cleared.
        val busesJsonString = intent.getStringExtra("buses_json") ?: return
        val routesJsonString = intent.getStringExtra("routes_json") ?: return
        isCompactView = intent.getBooleanExtra("is_compact_key", false)

        val gson = Gson()
        // The List<BusArrival> type is built at runtime; a raw List class would make Gson return
        // maps instead of BusArrival objects.
        val busListType = TypeToken.getParameterized(List::class.java, BusArrival::class.java).type
        upcomingBuses = gson.fromJson(busesJsonString, busListType)
        val routeListType = TypeToken.getParameterized(List::class.java, BusRoute::class.java).type
        busRoutes = gson.fromJson(routesJsonString, routeListType)
    }

    // Returns the number of items to display.
    override fun getCount(): Int = upcomingBuses.size

    // Provides the layout for a single list item.
    override fun getViewAt(position: Int): RemoteViews {
        // Out-of-range positions get an empty row in the full layout instead of throwing.
        if (position < 0 || position >= upcomingBuses.size) {
            return RemoteViews(context.packageName, R.layout.widget_upcoming_trains_item)
        }

        val bus = upcomingBuses[position]
        val layoutToInflate = if (isCompactView) R.layout.widget_compact_upcoming_trains_item else R.layout.widget_upcoming_trains_item
        val views = RemoteViews(context.packageName, layoutToInflate)
        // Find the matching route in our list. We default to black if not found.
        val route = busRoutes.find { it.routeId == bus.routeId }
        // For an unknown route, the black color key is used and the label falls back to the route
        // id.
        val lineColorHex = route?.color ?: "000000"
        val lineStationIconRes = LineColors.getStationIconRes(lineColorHex)
        // Determine the text color for the line circle
        val routeTextColorHex = if(route != null && lineStationIconRes != R.drawable.circle_mask) {
            route.textColor // Use the dynamic text color from the route data
        } else {
            "FFFFFF" // Default to white for fallback colors
        }

        // Set the text and color for the line icon.
        views.setTextViewText(R.id.upcoming_trains_widget_item_mtaline_icon, route?.shortName ?: bus.routeId)
        views.setInt(R.id.upcoming_trains_widget_item_mtaline_icon, "setBackgroundResource", lineStationIconRes)
        // parseColor throws IllegalArgumentException unless the hex has 6 or 8 digits.
        views.setTextColor(R.id.upcoming_trains_widget_item_mtaline_icon, Color.parseColor("#${routeTextColorHex}"))

        // Set the text for the destination.
        views.setTextViewText(R.id.upcoming_trains_widget_item_destination_text, bus.headsign)

        // Set the time text; the compact layout does not show it.
        if (!isCompactView) {
            views.setTextViewText(R.id.upcoming_trains_widget_item_time_text, bus.arrivalText)
        }

        val fillInIntent: Intent = Intent()
        fillInIntent.setAction(Intent.ACTION_VIEW)
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Add the station URI so the Activity knows which one to show straight away.
        val stationUri = BusFavorite.buildLinkUri(stopId, stopName, "")
        fillInIntent.setData(stationUri)
        views.setOnClickFillInIntent(R.id.upcoming_trains_widget_item_root, fillInIntent)

        return views
    }

    // This is used for displaying a loading view. We can return null to use the system default.
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onDestroy() {
        // Not currently used in this implementation.
    }
}
