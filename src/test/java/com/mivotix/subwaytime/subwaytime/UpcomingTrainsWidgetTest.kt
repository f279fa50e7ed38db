/*
 * Tests that a configured upcoming-trains widget draws its header and its train rows. place
 * creates a widget and writes, for station 127, the same per-id preferences that the configuration
 * screen saves. The first test reads the header at two sizes and the rows made by the widget's
 * list service. The second checks the empty state, then a refresh that gets a server error.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpcomingTrainsWidgetTest : ServedTest() {
    private fun place(direction: Int, minutes: Int): Int {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UpcomingTrainsWidget::class.java, R.layout.upcoming_trains_widget)
        prefs("upcoming_trains_widget_prefs").edit().putString("station_id_$id", "127").putString("station_name_$id", "Times Sq-42 St")
            .putInt("filter_direction_$id", direction).putInt("filter_minutes_$id", minutes).commit()
        return id
    }

    @Test
    fun configuredWidgetShowsTheTrainsOfItsDirection() {
        val minutes = listOf(1, 4, 5, 7, 9, 11, 13, 15, 17, 19, 21)
        answers["/arrivals/127"] = 200 to trainsJson(minutes.map { train(if (it == 7) "7" else "2", it, "Wakefield", express = it == 7) }, emptyList())
        val id = place(direction = 0, minutes = 5)
        val small = awaitUpdate(id) { update(id) }
        val large = widgetView(id, SizeF(270f, 90f))
        assertEquals("Times Sq-42 St", small.text(R.id.station_name))
        // Only the small layout shortens the label.
        assertEquals("UPTOWN", small.text(R.id.direction_label))
        assertEquals("UPTOWN & THE BRONX", large.text(R.id.direction_label))
        assertEquals(true, large.text(R.id.last_updated).startsWith("updated "))

        // The list is filled through a RemoteViews adapter intent, so its rows come from the
        // service's view factory, not from the widget view.
        val intent = adapterIntent(large.findViewById(R.id.trains_list))
        val service = Robolectric.buildService(UpcomingTrainsWidgetService::class.java, intent).create().get()
        val rows = rows(service.onGetViewFactory(intent))
        // Trains under 5 minutes are dropped, then at most 8 are shown.
        assertEquals(listOf(5, 7, 9, 11, 13, 15, 17, 19).map { "$it min" }, rows.map { it.text(R.id.arrival_time) })
        assertEquals("Wakefield", rows[0].text(R.id.widget_train_destination))
        val bullet = rows[1].findViewById<ViewGroup>(R.id.train_badge_container).getChildAt(0) as TextView
        assertEquals("7", bullet.text.toString())
        assertEquals(R.drawable.circle_express_7, shadowOf(bullet.background).createdFromResId)
        // The fill-in intent of a row carries a data URI that names station 127.
        assertEquals("https://app-links.example/link/station/127", fillIn(rows[0]).dataString)
    }

    @Test
    fun emptyDirectionThenFailedRefresh() {
        // The only train is in the first list, but this widget shows direction 1, so no rows are
        // left even though a zero-minute filter keeps every time.
        answers["/arrivals/127"] = 200 to trainsJson(listOf(train("1", 3, "Van Cortlandt Park")), emptyList())
        val id = place(direction = 1, minutes = 0)
        val view = awaitUpdate(id) { update(id) }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.empty_view).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.trains_list).visibility)
        assertEquals("No trains", view.text(R.id.empty_view_text))

        answers["/arrivals/127"] = 500 to "{}"
        val failed = awaitUpdate(id) { view.findViewById<View>(R.id.refresh_button).performClick() }
        assertEquals("Failed to refresh. Please try again.", failed.text(R.id.empty_view_text))
        // A failed refresh also clears the direction label.
        assertEquals("", failed.text(R.id.direction_label))
    }
}
