/*
 * Drives the compact trains widget end to end against the loopback server. The first test saves a
 * favorite, picks it and a minutes filter in the configure screen, and checks the saved prefs and
 * the four drawn times. The second writes prefs directly, then checks a short list, an empty
 * direction and a failed fetch. Each redraw is awaited with `awaitUpdate`, since fetches run off
 * the main looper.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompactUpcomingTrainsWidgetTest : ServedTest() {
    @Test
    fun configuredStationShowsItsNextFourTrains() {
        // The configure screen lists saved favorites, so the station spinner has "Times Sq" at
        // position 0.
        prefs("widget_preferences").edit().putString("favorite_stations", JSONArray(listOf(SubwayFavorite("127", "Times Sq", listOf("1")).toJson())).toString()).commit()
        // Arrivals at 2, 5, 6, 8, 9 and 12 minutes; only the 6-minute one is on N, so it lands in
        // the second slot after the 2-minute train is filtered out.
        val uptown = listOf(2, 5, 6, 8, 9, 12).map { train(if (it == 6) "N" else "1", it, "Van Cortlandt Park") }
        answers["/arrivals/127"] = 200 to trainsJson(uptown, emptyList())
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CompactUpcomingTrainsWidget::class.java, R.layout.widget_compact_upcoming_trains)
        val activity = configure(CompactUpcomingTrainsWidgetConfigureActivity::class.java, id)
        activity.findViewById<Spinner>(R.id.station_spinner).setSelection(0)
        activity.findViewById<Spinner>(R.id.minutes_spinner).setSelection(1)
        // Saving writes the prefs and redraws the widget; `awaitUpdate` waits for the new views.
        val widget = awaitUpdate(id) { activity.findViewById<Button>(R.id.save_button).performClick() }

        assertEquals("127", prefs("compact_upcoming_trains_widget_prefs").getString("station_id_$id", null))
        assertEquals("Times Sq", widget.text(R.id.widget_title))
        assertEquals("UPTOWN", widget.text(R.id.destination_name))
        // Trains under 5 minutes are dropped; four of the rest are shown.
        assertEquals(listOf("5m", "6m", "8m", "9m"), listOf(R.id.time1, R.id.time2, R.id.time3, R.id.time4).map { widget.text(it) })
        assertEquals("N", widget.text(R.id.line2))
        // The N badge text is black, unlike the other lines' badges.
        assertEquals(android.graphics.Color.BLACK, widget.findViewById<android.widget.TextView>(R.id.line2).currentTextColor)
    }

    @Test
    fun fewTrainsThenNoneThenAFailedRefresh() {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CompactUpcomingTrainsWidget::class.java, R.layout.widget_compact_upcoming_trains)
        // `filter_direction` 1 selects the downtown trains, so only the custom downtown label and
        // the one downtown train appear.
        prefs("compact_upcoming_trains_widget_prefs").edit().putString("station_id_$id", "725").putString("station_name_$id", "Queensboro Plaza")
            .putInt("filter_direction_$id", 1).commit()
        answers["/arrivals/725"] = 200 to trainsJson(emptyList(), listOf(train("7", 4, "Hudson Yards", express = true)), """, "downtown_label": "MANHATTAN"""")
        val few = awaitUpdate(id) { update(id) }
        assertEquals("MANHATTAN", few.text(R.id.destination_name))
        assertEquals(View.VISIBLE, few.findViewById<View>(R.id.train1_block).visibility)
        // With one train, the later slots stay laid out but hidden (invisible, not gone).
        assertEquals(View.INVISIBLE, few.findViewById<View>(R.id.train2_block).visibility)

        // Now downtown is empty even though uptown has a train, so the next redraw shows "No
        // trains".
        answers["/arrivals/725"] = 200 to trainsJson(listOf(train("7", 4, "Flushing")), emptyList())
        // Clicking this button on the drawn widget also triggers a redraw.
        val none = awaitUpdate(id) { few.findViewById<View>(R.id.confirm_exit_button).performClick() }
        assertEquals(View.GONE, none.findViewById<View>(R.id.trains_container).visibility)
        assertEquals("No trains", none.text(R.id.no_trains_message))

        // A 404 with an empty body makes the fetch fail, which replaces the message with the
        // failure text.
        answers["/arrivals/725"] = 404 to ""
        val failed = awaitUpdate(id) { update(id) }
        assertEquals("Failed to refresh. Please try again.", failed.text(R.id.no_trains_message))
    }
}
