/*
 * Draws a home-screen widget listing upcoming buses at one saved stop. Both `onUpdate` and the
 * refresh broadcast go to `refreshWidget`, which reads the stop from the widget's own prefs. It
 * fetches arrivals once on the main dispatcher and builds a small and a large `RemoteViews` from
 * the same data. Each `RemoteViews` wires the header to open the stop in `MainActivity`, the
 * refresh button to a broadcast back to this provider, and the list to
 * `UpcomingBusesWidgetService`, which gets arrivals and routes as JSON extras. A null fetch shows
 * the failure text and an empty one shows "No buses".
 */
package com.mivotix.subwaytime.subwaytime

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import app.bus.BusArrivalData
import app.bus.BusStopFetcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bus widget provider. All per-widget settings live in "upcoming_buses_widget_prefs" under keys
 * suffixed with the widget ID, as UpcomingBusesWidgetConfigureActivity saves them.
 */
class UpcomingBusesWidget : AppWidgetProvider() {

    /**
     * Each ID is refreshed on its own, so one widget with no saved stop does not stop the others.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            refreshWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still handles the standard widget actions first; only the custom refresh
        // action is handled below.
        super.onReceive(context, intent)

        if (intent.action == ACTION_REFRESH) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // Without a real widget ID there is no prefs key to read, so the broadcast is dropped.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                refreshWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
            }
        }
    }

    /**
     * Returns before the fetch finishes; the widget is redrawn later from the coroutine.
     */
    fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences("upcoming_buses_widget_prefs", Context.MODE_PRIVATE)
        // A widget with no saved stop is not configured yet, so nothing is drawn.
        val stopId = prefs.getString("stop_id_$appWidgetId", null) ?: return
        val stopName = prefs.getString("stop_name_$appWidgetId", "") ?: ""
        val direction = prefs.getString("stop_direction_$appWidgetId", "") ?: ""
        // With no saved default route this passes `""`, and `buildLinkUri` then leaves out the
        // `defaultRouteID` parameter, as `FavoritesTest` checks.
        val link = BusFavorite.buildLinkUri(stopId, stopName, prefs.getString("stop_default_route_id_$appWidgetId", "") ?: "")

        // Buses are fetched once and the same data fills both layouts.
        CoroutineScope(Dispatchers.Main).launch {
            val busData = BusStopFetcher.fetchBusData(stopId, context)
            val smallViews = createRemoteViews(context, appWidgetManager, appWidgetId, stopName, direction, link, busData, isSmall = true)
            val largeViews = createRemoteViews(context, appWidgetManager, appWidgetId, stopName, direction, link, busData, isSmall = false)
            // The host shows the largest mapped size that fits, so the 90×90 views serve narrow
            // placements and the 270×90 views serve wide ones.
            val remoteViews = RemoteViews(mapOf(SizeF(90f, 90f) to smallViews, SizeF(270f, 90f) to largeViews))
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    /**
     * `isSmall` only changes the time-stamp prefix and the compact flag that the row service gets;
     * header, clicks and empty handling are the same for both sizes.
     */
    private fun createRemoteViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, stopName: String, direction: String, link: Uri, busData: BusArrivalData?, isSmall: Boolean): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.upcoming_trains_widget)
        views.setTextViewText(R.id.station_name, stopName)
        views.setTextViewText(R.id.direction_label, direction.uppercase())

        // Click on the header to open the stop in the app.
        val linkIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = link
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        views.setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(context, 0, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        // The widget ID is the request code, so each widget's button refreshes that widget.
        val refreshIntent = Intent(context, UpcomingBusesWidget::class.java).apply {
            action = ACTION_REFRESH
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        views.setOnClickPendingIntent(R.id.refresh_button, PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        // The template must be mutable so each row's fill-in intent can add its own data.
        val template = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        views.setPendingIntentTemplate(R.id.trains_list, PendingIntent.getActivity(context, 0, template, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))

        // On a failed fetch, `last_updated` is never set and the list adapter is not bound, so
        // only the message shows.
        if (busData == null) {
            views.setViewVisibility(R.id.trains_list, View.GONE)
            views.setViewVisibility(R.id.empty_view, View.VISIBLE)
            views.setTextViewText(R.id.empty_view_text, "Failed to refresh. Please try again.")
            return views
        }

        // At 3:05 in the afternoon the small layout reads "3:05 PM" and the large one "updated
        // 3:05 PM". `Locale.US` keeps the AM/PM marker in English on any device.
        val prefix = if (isSmall) "" else "updated "
        views.setTextViewText(R.id.last_updated, prefix + SimpleDateFormat("h:mm a", Locale.US).format(Date()))

        if (busData.arrivals.isEmpty()) {
            views.setViewVisibility(R.id.trains_list, View.GONE)
            views.setViewVisibility(R.id.empty_view, View.VISIBLE)
            views.setTextViewText(R.id.empty_view_text, "No buses")
        } else {
            views.setViewVisibility(R.id.empty_view, View.GONE)
            views.setViewVisibility(R.id.trains_list, View.VISIBLE)
            // The service reads the arrivals and routes back from these JSON extras, and
            // `is_compact_key` picks the row layout it uses.
            val gson = Gson()
            val intent = Intent(context, UpcomingBusesWidgetService::class.java).apply {
                putExtra("buses_json", gson.toJson(busData.arrivals))
                putExtra("routes_json", gson.toJson(busData.routes))
                putExtra("is_compact_key", isSmall)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The time stamp makes each intent new, so the host builds a new factory.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis())
            }
            views.setRemoteAdapter(R.id.trains_list, intent)
            // The adapter intent may equal one the host already holds, so the host is also told to
            // reload the list data.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.trains_list)
        }
        return views
    }

    companion object {
        /**
         * `onReceive` compares the incoming action with this string, and the refresh button's
         * broadcast carries it.
         */
        const val ACTION_REFRESH = "com.mivotix.subwaytime.ACTION_REFRESH_BUSES"
    }
}
