/*
 * Drives the bus widget's configure screen. Favorites come from `widget_preferences` and fill a
 * list whose adapter arrives asynchronously, hence the `idleUntil`. Tapping a row saves the stop
 * under the widget-ID-suffixed keys, draws the widget through the loopback server, and finishes
 * with `RESULT_OK` and the widget ID. With no favorites, the screen shows a message instead of the
 * list.
 */
package com.mivotix.subwaytime.subwaytime

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpcomingBusesWidgetConfigureActivityTest : ServedTest() {
    @Test
    fun pickingAFavoriteStopConfiguresTheWidget() {
        // Six routes M1 to M6; with default index 4 the saved default route is "MTA_M5".
        val routes = (1..6).map { BusRoute("MTA_M$it", "M$it", "Route $it", "006CB7") }
        val stops = listOf(
            BusFavorite("400123", "5 Av & 42 St", "Southbound", routes, 4),
            BusFavorite("308209", "Flatbush Av", "Northbound", routes.take(1), -1)
        )
        prefs("widget_preferences").edit().putString("favorite_bus_stops", JSONArray(stops.map { it.toJson() }).toString()).commit()
        // Only the first stop is answered, with no buses, so the widget drawn after the tap shows
        // "No buses".
        answers["/bus_stop/400123"] = 200 to """{"buses": [], "routes": []}"""
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UpcomingBusesWidget::class.java, R.layout.upcoming_trains_widget)
        val activity = configure(UpcomingBusesWidgetConfigureActivity::class.java, id)
        val list = activity.findViewById<ListView>(R.id.stops_list)
        idleUntil { list.adapter != null }

        val first = list.adapter.getView(0, null, list)
        assertEquals("5 Av & 42 St", first.text(R.id.stop_name))
        assertEquals("SOUTHBOUND", first.text(R.id.direction))
        // Six routes: three badges, then "+3" in the fourth slot.
        assertEquals(listOf("M1", "M2", "M3", "+3"), listOf(R.id.bus_route_1, R.id.bus_route_2, R.id.bus_route_3, R.id.bus_route_4).map { first.text(it) })
        // The "+3" slot gets its own background, not a route color.
        assertEquals(R.drawable.bus_badge_more, shadowOf(first.findViewById<TextView>(R.id.bus_route_4).background).createdFromResId)
        // The first row is passed back as the recycled view, so this checks that badges left over
        // from six routes are hidden for a stop with one.
        val second = list.adapter.getView(1, first, list)
        assertEquals(View.GONE, second.findViewById<View>(R.id.bus_route_2).visibility)

        val widget = awaitUpdate(id) { shadowOf(list).performItemClick(0) }
        val saved = prefs("upcoming_buses_widget_prefs")
        assertEquals(listOf("400123", "5 Av & 42 St", "Southbound", "MTA_M5"), listOf("stop_id", "stop_name", "stop_direction", "stop_default_route_id").map { saved.getString("${it}_$id", null) })
        assertEquals("No buses", widget.text(R.id.empty_view_text))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun noFavoritesShowsTheMessage() {
        // Widget ID 3 is never created; the screen still opens and finds no favorites.
        val activity = configure(UpcomingBusesWidgetConfigureActivity::class.java, 3)
        val message = activity.findViewById<TextView>(R.id.no_favorites_message)
        idleUntil { message.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_bus_stops_saved), message.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.stops_list).visibility)
    }
}
