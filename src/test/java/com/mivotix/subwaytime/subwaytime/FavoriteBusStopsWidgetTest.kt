/*
 * Places the favorite bus stops widget and checks both the list binding and the rows built by
 * `FavoriteBusStopsWidgetService`'s factory. Favorites are written as JSON to `widget_preferences`
 * before placing, since the widget reads them when it is first drawn.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.json.JSONArray

@RunWith(RobolectricTestRunner::class)
class FavoriteBusStopsWidgetTest {
    /**
     * The short name is the ID with its leading prefix stripped, so "MTA_B41" shows as "B41".
     */
    private fun route(id: String, color: String) = BusRoute(id, id.removePrefix("MTA_"), "Route $id", color, "000000")

    @Test
    fun placedWidgetListsEachFavoriteStop() {
        val stops = listOf(
            BusFavorite("1", "5 Av & 42 St", "Northbound", (1..5).map { route("MTA_M$it", "EE352E") }, 1),
            BusFavorite("2", "Flatbush Av", "Southbound", listOf(route("MTA_B41", "00933C")), -1)
        )
        prefs("widget_preferences").edit().putString("favorite_bus_stops", JSONArray(stops.map { it.toJson() }).toString()).commit()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgetView(manager.createWidget(FavoriteBusStopsWidget::class.java, R.layout.widget_layout_favorite_bus_stops))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_list).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_empty_view).visibility)

        // The adapter intent bound to the list is fed straight to the service, as the host would
        // pass it.
        val intent = adapterIntent(view.findViewById(R.id.widget_list))
        val service = Robolectric.buildService(FavoriteBusStopsWidgetService::class.java, intent).create().get()
        val (first, second) = rows(service.onGetViewFactory(intent))
        assertEquals("5 Av & 42 St", first.text(R.id.fav_widget_stationname_textview))
        assertEquals("NORTHBOUND", first.text(R.id.fav_widget_direction_textview))
        // Five routes: two badges, then "+3" in the last slot.
        assertEquals(listOf("M1", "M2", "+3"), listOf(R.id.fav_widget_mtaline_icon_2, R.id.fav_widget_mtaline_icon_3, R.id.fav_widget_mtaline_icon_4).map { first.text(it) })
        assertEquals("MTA_M2", fillIn(first).data!!.getQueryParameter("defaultRouteID"))
        assertEquals("Flatbush Av", second.text(R.id.fav_widget_stationname_textview))
        assertEquals("B41", second.text(R.id.fav_widget_mtaline_icon_2))
        // With a single route, the unused badge slots are hidden.
        assertEquals(View.GONE, second.findViewById<View>(R.id.fav_widget_mtaline_icon_3).visibility)
        assertEquals(null, fillIn(second).data!!.getQueryParameter("defaultRouteID"))
    }

    @Test
    fun noFavoritesShowsTheEmptyView() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // No favorites were saved here, so the empty view replaces the list.
        val view = manager.getViewFor(manager.createWidget(FavoriteBusStopsWidget::class.java, R.layout.widget_layout_favorite_bus_stops))
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_list).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_empty_view).visibility)
    }
}
