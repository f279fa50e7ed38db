/*
 * Drives a home-screen widget that lists upcoming trains for one saved station in one direction.
 * System updates and taps on the refresh button both end in refreshWidget. It reads the station
 * and direction stored under the widget id and builds small and large layouts with
 * createRemoteViews. It then fetches trains, fills both layouts with applyTrains and pushes them
 * as one size-mapped RemoteViews. The list rows come from UpcomingTrainsWidgetService, which gets
 * the trains as JSON in its intent, and widgets with no stored station are left untouched.
 */
package com.mivotix.subwaytime.subwaytime

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import app.bus.Direction
import app.bus.TrainRepository
import app.bus.TrainResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpcomingTrainsWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            refreshWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * super dispatches the standard widget broadcasts, such as updates to onUpdate; this override
     * only adds handling for the refresh action.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == ACTION_REFRESH) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // A refresh broadcast that carries no widget id is ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                refreshWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences("upcoming_trains_widget_prefs", Context.MODE_PRIVATE)
        // A widget with no stored station is not redrawn at all.
        val stationId = prefs.getString("station_id_$appWidgetId", null) ?: return
        // The stored int is an ordinal into Direction.values(). A missing key falls back to
        // the first constant, and the value must stay within the range of constants.
        val direction = Direction.values()[prefs.getInt("filter_direction_$appWidgetId", 0)]

        // Both layouts are built before the fetch; if either cannot be built, the widget is left
        // as it was.
        val smallViews = createRemoteViews(context, appWidgetId, isSmall = true) ?: return
        val largeViews = createRemoteViews(context, appWidgetId, isSmall = false) ?: return

        // The fetch runs in a coroutine so refreshWidget returns at once; both layouts are filled
        // from the same response, so they show the same data.
        CoroutineScope(Dispatchers.Main).launch {
            val trainResponse = TrainRepository.fetchTrains(stationId, context)
            applyTrains(context, appWidgetManager, appWidgetId, smallViews, trainResponse, direction, true)
            applyTrains(context, appWidgetManager, appWidgetId, largeViews, trainResponse, direction, false)
            // The host picks the largest entry that fits the widget's current size in dp, so a
            // widget from 90 to under 270 dp wide gets the small layout.
            val remoteViews = RemoteViews(mapOf(SizeF(90f, 90f) to smallViews, SizeF(270f, 90f) to largeViews))
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }

    /**
     * A null response is treated as a failed fetch and replaces the list with an error message.
     */
    private fun applyTrains(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, views: RemoteViews, trainResponse: TrainResponse?, direction: Direction, isSmall: Boolean) {
        if (trainResponse != null) {
            val directionLabel: String
            val noTrains: Boolean
            if (direction == Direction.UPTOWN) {
                directionLabel = trainResponse.uptownLabel
                noTrains = trainResponse.uptown.isEmpty()
            } else if (direction == Direction.DOWNTOWN) {
                directionLabel = trainResponse.downtownLabel
                noTrains = trainResponse.downtown.isEmpty()
            } else {
                directionLabel = ""
                noTrains = trainResponse.uptown.isEmpty() && trainResponse.downtown.isEmpty()
            }

            // The small layout swaps the label for its entry in
            // CompactUpcomingTrainsWidget.StationNameAliases when one exists, otherwise it keeps
            // the full label.
            val directionLabelShort = if (isSmall) CompactUpcomingTrainsWidget.StationNameAliases.aliases[directionLabel] ?: directionLabel else directionLabel
            views.setTextViewText(R.id.direction_label, directionLabelShort)

            // Example: at 15:07 the small layout shows "3:07 PM" and the large one shows "updated
            // 3:07 PM"; the US locale fixes the AM/PM text.
            val simpleDateFormat = SimpleDateFormat("h:mm a", Locale.US)
            val currentTime = Date()
            val updatedTime = simpleDateFormat.format(currentTime)
            val prefix = if (isSmall) "" else "updated "
            views.setTextViewText(R.id.last_updated, "$prefix$updatedTime")

            if (noTrains) {
                views.setViewVisibility(R.id.trains_list, View.GONE)
                views.setViewVisibility(R.id.empty_view, View.VISIBLE)
                views.setTextViewText(R.id.empty_view_text, "No trains")
            } else {
                views.setViewVisibility(R.id.empty_view, View.GONE)
                views.setViewVisibility(R.id.trains_list, View.VISIBLE)

                val trainsPerDirection = when (direction) {
                    Direction.UPTOWN -> trainResponse.uptown
                    Direction.DOWNTOWN -> trainResponse.downtown
                }

                // The chosen direction's trains travel to the list service as JSON under
                // TRAINS_EXTRA_KEY, along with the widget id.
                val trainsJson = Gson().toJson(trainsPerDirection)
                val intent = Intent(context, UpcomingTrainsWidgetService::class.java).apply {
                    putExtra(TRAINS_EXTRA_KEY, trainsJson)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // Appending the current time makes the data URI differ on every refresh, so
                    // the system treats it as a new intent instead of reusing the adapter bound
                    // with the old extras.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME) + "#" + System.currentTimeMillis())
                }
                views.setRemoteAdapter(R.id.trains_list, intent)
                // Tells the host to reload the list rows for this widget.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.trains_list)
            }
        } else {
            // On failure the direction label is cleared, but the last-updated text keeps whatever
            // the layout already had.
            views.setViewVisibility(R.id.trains_list, View.GONE)
            views.setViewVisibility(R.id.empty_view, View.VISIBLE)
            views.setTextViewText(R.id.direction_label, "")
            views.setTextViewText(R.id.empty_view_text, "Failed to refresh. Please try again.")
        }
    }

    /**
     * Returns null when no station is stored for the widget. Example: in the small layout an
     * 18-character name gets 15sp and a 17-character name gets 18sp; the large layout always uses
     * 18sp.
     */
    fun createRemoteViews(context: Context, appWidgetId: Int, isSmall: Boolean): RemoteViews? {
        val prefs = context.getSharedPreferences("upcoming_trains_widget_prefs", Context.MODE_PRIVATE)
        val stationId = prefs.getString("station_id_$appWidgetId", null) ?: return null
        val stationName = prefs.getString("station_name_$appWidgetId", "") ?: ""

        val views = RemoteViews(context.packageName, R.layout.upcoming_trains_widget)
        views.setTextViewText(R.id.station_name, stationName)
        if (isSmall) {
            if (stationName.length > 17) {
                views.setTextViewTextSize(R.id.station_name, TypedValue.COMPLEX_UNIT_SP, 15f)
            } else {
                views.setTextViewTextSize(R.id.station_name, TypedValue.COMPLEX_UNIT_SP, 18f)
            }
        } else {
            views.setTextViewTextSize(R.id.station_name, TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        // Click on the header to open the station in the app.
        val linkIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // Deep link carrying the station id, which MainActivity receives as the data of an
            // ACTION_VIEW intent.
            data = Uri.parse("https://nycsubwaytime.app/link/station/$stationId")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val linkPendingIntent = PendingIntent.getActivity(context, 0, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.widget_header, linkPendingIntent)

        // Click on the refresh button.
        val refreshIntent = Intent(context, UpcomingTrainsWidget::class.java).apply {
            action = ACTION_REFRESH
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Extras are not part of PendingIntent matching, so the widget id is used as the request
        // code; otherwise FLAG_UPDATE_CURRENT would let one widget's button overwrite another's
        // widget id.
        val refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent)

        // Pending intent template for clicks on the list items.
        val template = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Must be mutable because each list row fills in its own extras on top of this template
        // when tapped.
        val templatePendingIntent = PendingIntent.getActivity(context, 0, template, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        views.setPendingIntentTemplate(R.id.trains_list, templatePendingIntent)

        return views
    }

    companion object {
        /**
         * Action set on the refresh button's broadcast and matched in onReceive.
         */
        const val ACTION_REFRESH = "com.mivotix.subwaytime.ACTION_REFRESH"
        const val TRAINS_EXTRA_KEY = "trains_extra_key"
    }
}
