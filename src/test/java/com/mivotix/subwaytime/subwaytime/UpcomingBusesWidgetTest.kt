/*
 * Checks `UpcomingBusesWidget` drawing one stop from prefs written directly, at both sizes, and
 * the rows `UpcomingBusesWidgetService` builds from the bound intent. It also covers an empty
 * answer and a failed fetch through the refresh button.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.util.SizeF
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpcomingBusesWidgetTest : ServedTest() {
    private fun place(): Int {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UpcomingBusesWidget::class.java, R.layout.upcoming_trains_widget)
        // No default route is stored, so the stop link carries only the stop ID and name.
        prefs("upcoming_buses_widget_prefs").edit().putString("stop_id_$id", "400123").putString("stop_name_$id", "5 Av & 42 St")
            .putString("stop_direction_$id", "Southbound").commit()
        return id
    }

    /**
     * Builds the service from the list's adapter intent and gives its rows, as the host would show
     * them.
     */
    private fun rows(list: View) = adapterIntent(list).let { rows(Robolectric.buildService(UpcomingBusesWidgetService::class.java, it).create().get().onGetViewFactory(it)) }

    @Test
    fun configuredStopShowsItsArrivals() {
        // X9 has no matching entry in `routes`, so its row has no route info to draw from.
        answers["/bus_stop/400123"] = 200 to """{"buses": [{"route_id": "M1", "headsign": "EAST VILLAGE", "arrival_text": "3 min"},
            {"route_id": "X9", "headsign": "SOMEWHERE", "arrival_text": "9 min"}],
            "routes": [{"id": "M1", "short_name": "M1", "route_name": "Harlem", "color": "FAA61A"}]}"""
        val id = place()
        val small = awaitUpdate(id) { update(id) }
        assertEquals("5 Av & 42 St", small.text(R.id.station_name))
        assertEquals("SOUTHBOUND", small.text(R.id.direction_label))
        // With no size given, the compact rows come back, and they have no time text view.
        val (compact, _) = rows(small.findViewById(R.id.trains_list))
        assertEquals("EAST VILLAGE", compact.text(R.id.upcoming_trains_widget_item_destination_text))
        assertNull(compact.findViewById(R.id.upcoming_trains_widget_item_time_text))

        // At 270×90 the large views apply and their rows carry badges and times.
        val (known, unknown) = rows(widgetView(id, SizeF(270f, 90f)).findViewById(R.id.trains_list))
        val badge = known.findViewById<TextView>(R.id.upcoming_trains_widget_item_mtaline_icon)
        assertEquals("M1", badge.text.toString())
        // The route's color chooses the badge drawable and text color.
        assertEquals(R.drawable.ic_subway_yellow, shadowOf(badge.background).createdFromResId)
        assertEquals(Color.WHITE, badge.currentTextColor)
        assertEquals("3 min", known.text(R.id.upcoming_trains_widget_item_time_text))
        assertEquals("5 Av & 42 St", fillIn(known).data!!.getQueryParameter("stopName"))
        // For a route missing from `routes`, the badge falls back to the raw route ID.
        assertEquals("X9", unknown.text(R.id.upcoming_trains_widget_item_mtaline_icon))
    }

    @Test
    fun noBusesThenAFailedRefresh() {
        answers["/bus_stop/400123"] = 200 to """{"buses": [], "routes": []}"""
        val id = place()
        val none = awaitUpdate(id) { update(id) }
        assertEquals(View.GONE, none.findViewById<View>(R.id.trains_list).visibility)
        assertEquals("No buses", none.text(R.id.empty_view_text))

        // A 503 with an empty body makes the fetch return null.
        answers["/bus_stop/400123"] = 503 to ""
        // The refresh button broadcasts the refresh action with this widget's ID, which leads back
        // to `refreshWidget`.
        val failed = awaitUpdate(id) { none.findViewById<View>(R.id.refresh_button).performClick() }
        assertEquals("Failed to refresh. Please try again.", failed.text(R.id.empty_view_text))
    }
}
