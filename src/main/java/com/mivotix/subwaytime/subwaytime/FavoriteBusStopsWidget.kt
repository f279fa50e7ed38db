/*
 * Widget that lists the user's saved favorites from shared preferences and hands the raw JSON to a
 * RemoteViewsService that builds the rows. The open properties choose the preference key, the
 * service and the home deep link, so a subclass can reuse the same layout. For each widget id,
 * onUpdate shows either the empty view or the list and sets a click template for rows. It also
 * sets a root tap that opens the app, then pushes the views.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

open class FavoriteBusStopsWidget : AppWidgetProvider() {
    // FavoriteStationsWidget shows its own list through these.
    protected open val favoritesKey = "favorite_bus_stops"
    protected open val serviceClass: Class<*> = FavoriteBusStopsWidgetService::class.java
    protected open val homeLink = "https://transitwidget.example/link/home/bus"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            val prefs = context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE)
            val jsonString = prefs.getString(favoritesKey, null)

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_layout_favorite_bus_stops)

            // A missing key and an empty JSON array both show the empty view; any other string
            // shows the list, even one that holds no items.
            if (jsonString == null || jsonString == "[]") {
                views.setViewVisibility(R.id.widget_list, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_empty_view, android.view.View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_empty_view, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_list, android.view.View.VISIBLE)
                // Intent to launch the Service that provides data to the list
                val intent = Intent(context, serviceClass).apply {
                    putExtra("favorite_stops_data_key", jsonString)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // Writes the intent, extras included, into its own data URI, so that intents
                    // for different widgets or contents do not compare as equal and the system
                    // does not reuse an adapter from another widget.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                views.setRemoteAdapter(R.id.widget_list, intent)

                // PendingIntent template for handling clicks on individual list items
                val clickIntent = Intent(context, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // Must be mutable so that fill-in intents from list rows can be merged into this
                // template.
                val clickPendingIntent = android.app.PendingIntent.getActivity(
                    context,
                    0,
                    clickIntent,
                    android.app.PendingIntent.FLAG_MUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setPendingIntentTemplate(R.id.widget_list, clickPendingIntent)
            }

            // Intent to open the app when the widget is clicked
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                // Subclasses change only this link, so the same root-tap wiring opens a different
                // screen.
                data = Uri.parse(homeLink)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val openAppPendingIntent = android.app.PendingIntent.getActivity(
                context,
                0,
                openAppIntent,
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
