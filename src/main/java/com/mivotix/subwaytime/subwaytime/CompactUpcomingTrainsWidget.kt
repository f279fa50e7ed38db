/*
 * Home-screen widget that shows up to four upcoming trains for one configured station and
 * direction. Both the system's update and a tap on the widget's refresh button lead to
 * updateWidget. That method reads the widget's settings from shared preferences and builds the
 * title and click intents. It then fetches trains on an IO coroutine and pushes the finished
 * RemoteViews. Destination labels from the response are shortened through StationNameAliases
 * before display.
 */
package com.mivotix.subwaytime.subwaytime

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.widget.RemoteViews
import app.bus.Direction
import app.bus.LineColors
import app.bus.TrainRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompactUpcomingTrainsWidget : AppWidgetProvider() {
    /**
     * Maps long direction labels from the train response to shorter ones that fit the widget; keys
     * must match exactly, and unlisted labels are shown unchanged.
     */
    internal object StationNameAliases {
        val aliases = mapOf(
            "DOWNTOWN & BROOKLYN" to "DOWNTOWN",
            "UPTOWN - QUEENS" to "UPTOWN",
            "UPTOWN & QUEENS" to "UPTOWN",
            "UPTOWN & THE BRONX" to "UPTOWN",
            "UPTOWN & THE BRONX - QUEENS" to "UPTOWN",
            "ASTORIA - DITMARS BLVD" to "ASTORIA - DITMARS",
            "BRIGHTON BEACH & CONEY ISLAND" to "CONEY ISLAND",
            "BROAD ST (JZ) - UPTOWN (M)" to "BROAD ST - UPTOWN",
            "CANARSIE - ROCKAWAY PARKWAY" to "CANARSIE",
            "MANHATTAN - CHURCH AV" to "MANHTN/CHURCH AV",
            "BEDFORD PK BLVD & 205 ST" to "BEDFORD PK & 205 ST"
        )
    }

    /**
     * Handles the widget's own refresh broadcast; the superclass call still dispatches the
     * standard widget actions.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // This action string must match the one set on refreshIntent in updateWidget, or taps on
        // the refresh button do nothing.
        if (intent.action == "com.example.transitwidget.ACTION_REFRESH") {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // Without a valid id there is no widget to redraw, so the broadcast is dropped.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Preferences are keyed per widget id, e.g. station_id_42 for widget 42, so each instance
     * keeps its own station, direction and minimum-minutes filter.
     */
    internal fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences("compact_upcoming_trains_widget_prefs", Context.MODE_PRIVATE)
        // Returns before building any views when no station is saved, so an unconfigured widget is
        // not redrawn.
        val stationId = prefs.getString("station_id_$appWidgetId", null) ?: return
        val stationName = prefs.getString("station_name_$appWidgetId", "") ?: ""
        // The stored int is an ordinal into Direction.values(); the default 0 selects the first
        // constant.
        val filterDirection = Direction.values()[prefs.getInt("filter_direction_$appWidgetId", 0)]
        val filterMinutes = prefs.getInt("filter_minutes_$appWidgetId", 0)

        val views = RemoteViews(context.packageName, R.layout.widget_compact_upcoming_trains)

        views.setTextViewText(R.id.widget_title, stationName)
        // Shrinks the title as the name grows: 5 characters give 19sp, 8 give 17sp, 12 give 15sp,
        // 17 give 13sp, and 18 or more give 12sp.
        val titleSize = when {
            stationName.length < 6 -> 19f
            stationName.length < 10 -> 17f
            stationName.length < 13 -> 15f
            stationName.length < 18 -> 13f
            else -> 12f
        }
        views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, titleSize)

        // Tapping anywhere on the widget opens the app through a deep link to this station.
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("https://transitwidget.example/link/station/$stationId")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

        val refreshIntent = Intent(context, CompactUpcomingTrainsWidget::class.java).apply {
            action = "com.example.transitwidget.ACTION_REFRESH"
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Using the widget id as request code keeps each widget's refresh PendingIntent separate;
        // with a shared code, FLAG_UPDATE_CURRENT would overwrite the id extra, and every button
        // would refresh the same widget.
        val refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.confirm_exit_button, refreshPendingIntent)

        // The fetch runs off the main thread; the views built above are filled in and pushed only
        // after it returns.
        CoroutineScope(Dispatchers.IO).launch {
            val trainResponse = TrainRepository.fetchTrains(stationId, context)
            if (trainResponse != null) {
                // The label is looked up in the alias table first, so "UPTOWN & QUEENS" becomes
                // "UPTOWN"; a label not in the table passes through.
                val destination = when (filterDirection) {
                    Direction.UPTOWN -> StationNameAliases.aliases[trainResponse.uptownLabel] ?: trainResponse.uptownLabel
                    Direction.DOWNTOWN -> StationNameAliases.aliases[trainResponse.downtownLabel] ?: trainResponse.downtownLabel
                    else -> ""
                }
                val allTrains = when (filterDirection) {
                    Direction.UPTOWN -> trainResponse.uptown
                    Direction.DOWNTOWN -> trainResponse.downtown
                }

                // A positive filter hides trains arriving sooner than that: with 5, trains at 3
                // and 4 minutes are dropped and one at 5 is kept; 0 keeps all.
                val trainsFiltered = if (filterMinutes > 0) {
                    allTrains.filter { it.inMinutes >= filterMinutes }
                } else {
                    allTrains
                }

                views.setTextViewText(R.id.destination_name, destination)

                // Stamps the time of this refresh, e.g. 3:07 PM, using the US locale so the format
                // is the same on every device.
                val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)
                views.setTextViewText(R.id.latest_update, sdf.format(java.util.Date()))

                // If no trains are left after filtering, a message replaces the train slots.
                if (trainsFiltered.isEmpty()) {
                    views.setViewVisibility(R.id.trains_container, android.view.View.GONE)
                    views.setViewVisibility(R.id.no_trains_container, android.view.View.VISIBLE)
                    views.setTextViewText(R.id.no_trains_message, "No trains")
                } else {
                    views.setViewVisibility(R.id.no_trains_container, android.view.View.GONE)
                    views.setViewVisibility(R.id.trains_container, android.view.View.VISIBLE)

                    val blockIds = listOf(R.id.train1_block, R.id.train2_block, R.id.train3_block, R.id.train4_block)
                    val timeIds = listOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4)
                    val lineIds = listOf(R.id.line1, R.id.line2, R.id.line3, R.id.line4)

                    // Fills four fixed slots in order; slots beyond the available trains are made
                    // INVISIBLE rather than GONE, so they still take up their space.
                    for (i in 0..3) {
                        if (i < trainsFiltered.size) {
                            val t = trainsFiltered[i]
                            views.setViewVisibility(blockIds[i], android.view.View.VISIBLE)
                            views.setTextViewText(timeIds[i], "${t.inMinutes}m")
                            views.setTextViewText(lineIds[i], t.lineName)
                            views.setTextColor(lineIds[i], LineColors.getBulletTextColor(t.lineName))
                            // The bullet drawable comes from the line name and express flag, and
                            // the text color from the line name, both through LineColors.
                            views.setInt(lineIds[i], "setBackgroundResource", LineColors.getBulletRes(t.lineName, t.isExpressDiamond))
                            // SIR is drawn at 11sp inside its bullet; other lines keep the
                            // layout's text size.
                            if (t.lineName == "SIR") {
                                views.setFloat(lineIds[i], "setTextSize", 11f)
                            }
                        } else {
                            views.setViewVisibility(blockIds[i], android.view.View.INVISIBLE)
                        }
                    }
                }
            } else {
                // A null response is treated as a failed fetch and shown as a retry message.
                views.setViewVisibility(R.id.trains_container, android.view.View.GONE)
                views.setViewVisibility(R.id.no_trains_container, android.view.View.VISIBLE)
                views.setTextViewText(R.id.no_trains_message, "Failed to refresh. Please try again.")
            }
            // Pushes the views once, after every branch has set them; this also applies the title
            // and click intents set before the fetch.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
