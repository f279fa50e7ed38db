package com.mivotix.subwaytime.subwaytime

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.bus.LineColors

import java.util.Locale

// The factory that provides the list items to the favorites widget.
class FavoritesViewsFactory(
    val context: Context,
    private val favoritesJson: String
) : RemoteViewsService.RemoteViewsFactory{
    private var favorites : MutableList<BusFavorite> = mutableListOf()

    /**
     * Clearing first means a parse failure leaves an empty list rather than stale entries.
     */
    private fun loadFavorites() {
        favorites.clear()
        try {
            // This always parses the JSON string passed to the constructor, so a refresh shows new
            // data only if the factory is created again with a new string.
            favorites = BusFavorite.parseList(favoritesJson).toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getViewAt(position: Int): RemoteViews? {
        if (position < 0 || position >= favorites.size) {
            // Return a null for a position that is out of bounds.
            return null
        }

        val favorite = favorites[position]
        val views = RemoteViews(context.packageName, R.layout.fav_widget_listitem)

        // Set the station name
        views.setTextViewText(R.id.fav_widget_stationname_textview, favorite.stopName)

        // Set the direction
        views.setTextViewText(R.id.fav_widget_direction_textview, favorite.direction.uppercase())

        // We will dynamically set the visibility and data on a pre-defined set of route views.

        // Hide the single-icon view.
        views.setViewVisibility(R.id.fav_widget_mtaline_icon, View.GONE)

        // Define the IDs of the individual views for lines.
        val routeViewIds = listOf(
            R.id.fav_widget_mtaline_icon_2,
            R.id.fav_widget_mtaline_icon_3,
            R.id.fav_widget_mtaline_icon_4
        )

        // Loop through our defined view slots.
        for ((i, viewId) in routeViewIds.withIndex()) {
            // There are three slots. With up to three routes, each route gets an icon. With four
            // or more, the first two are icons and the last slot shows "+N".
            if (i == routeViewIds.size - 1 && favorite.routes.size > 3) {
                // This is the last available slot, and we have more than 3 routes.
                // Show the "+N" indicator.
                views.setViewVisibility(viewId, View.VISIBLE)
                // N counts every route without an icon. For example, 5 routes give two icons and
                // "+3".
                val remaining = favorite.routes.size - 2
                val overflowText = String.format(Locale.US, "+%d", remaining)
                views.setTextViewText(viewId, overflowText)
                views.setInt(viewId, "setBackgroundResource", R.drawable.circle_mask)
                // Make "+N" text white for visibility.
                views.setTextColor(viewId, Color.parseColor("#FFFFFF"))
            } else if (i < favorite.routes.size) {
                // We have data for this slot, so show it.
                val route = favorite.routes[i]
                views.setViewVisibility(viewId, View.VISIBLE)

                views.setTextViewText(viewId, route.shortName)
                val lineColorHex = route.color
                val lineStationIconRes = LineColors.getStationIconRes(lineColorHex)
                // This uses the same rule as the upcoming list: the fallback circle_mask icon
                // always gets white text.
                val routeTextColorHex = if(lineStationIconRes != R.drawable.circle_mask) route.textColor else "FFFFFF"
                views.setInt(viewId, "setBackgroundResource", lineStationIconRes)
                views.setTextColor(viewId, Color.parseColor("#${routeTextColorHex}"))
            } else {
                // We do not have data for this slot, so hide it.
                views.setViewVisibility(viewId, View.GONE)
            }
        }

        val fillInIntent: Intent = Intent()
        fillInIntent.setAction(Intent.ACTION_VIEW)
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Add the station URI so the Activity knows which one to show straight away.
        val stationUri = BusFavorite.buildLinkUri(favorite.stopId, favorite.stopName,
            if (favorite.defaultRouteIndex > -1 && favorite.defaultRouteIndex < favorite.routes.size) {
                favorite.routes[favorite.defaultRouteIndex].routeId
            } else {
                ""
            }
        )
        fillInIntent.setData(stationUri)
        views.setOnClickFillInIntent(R.id.fav_widget_item_root, fillInIntent)

        return views
    }

    override fun onCreate() {
        // Load the favorites from the passed-in string.
        loadFavorites()
    }

    override fun onDataSetChanged() {
        // This is called when the data needs to be refreshed.
        // Re-loading here ensures the widget shows the latest data.
        loadFavorites()
    }

    override fun onDestroy() {
        favorites.clear()
    }

    // Returning null uses the default loading view.
    override fun getLoadingView(): RemoteViews? = null

    override fun getCount(): Int = favorites.size

    override fun getViewTypeCount(): Int = 1 // All items have the same view type.

    override fun getItemId(position: Int): Long = position.toLong() // Use position as a stable ID.

    override fun hasStableIds(): Boolean = true
}
