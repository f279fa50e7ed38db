/*
 * Robolectric tests of the widget configuration screen. Favorites stored as a JSON array in
 * widget_preferences fill the station spinner. Picking a station fills the direction spinner from
 * that station's arrivals reply. Saving writes the choices under keys ending in the widget id,
 * redraws the widget and finishes with RESULT_OK and that id. With no favorites the screen shows a
 * message and a Close button that cancels, and with no widget id it finishes cancelled at once.
 */
package com.mivotix.subwaytime.subwaytime

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpcomingTrainsWidgetConfigureActivityTest : ServedTest() {
    /**
     * Each row is read as the spinner draws it, through getView with no recycled view, so the
     * checks compare shown text; a row view that is not a TextView would fail the cast.
     */
    private fun Spinner.labels() = (0 until adapter.count).map {
        (adapter.getView(it, null, this) as TextView).text.toString()
    }

    @Test
    fun savingAPickedStationConfiguresAndDrawsTheWidget() {
        val favorites = listOf(SubwayFavorite("127", "Times Sq-42 St", listOf("1", "2")), SubwayFavorite("R16", "Times Sq", listOf("N", "Q")))
        prefs("widget_preferences").edit().putString("favorite_stations", JSONArray(favorites.map { it.toJson() }).toString()).commit()
        // The third argument starts with a comma and adds the two direction labels, in upper case,
        // to the reply.
        answers["/arrivals/R16"] = 200 to trainsJson(emptyList(), listOf(train("Q", 12, "Coney Island")),
            """, "uptown_label": "ASTORIA - DITMARS BLVD", "downtown_label": "BRIGHTON BEACH & CONEY ISLAND"""")
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(UpcomingTrainsWidget::class.java, R.layout.upcoming_trains_widget)
        val activity = configure(UpcomingTrainsWidgetConfigureActivity::class.java, id)
        val stations = activity.findViewById<Spinner>(R.id.station_spinner)
        val directions = activity.findViewById<Spinner>(R.id.direction_spinner)
        // Each entry is the station name followed by its lines joined by spaces, in stored order.
        assertEquals(listOf("Times Sq-42 St (1 2)", "Times Sq (N Q)"), stations.labels())

        stations.setSelection(1)
        // The direction labels depend on the station just picked, so the test idles until the
        // first one becomes the title-case form of the uptown label.
        idleUntil { directions.labels()[0] == "Astoria - Ditmars Blvd" }
        assertEquals("Brighton Beach & Coney Island", directions.labels()[1])
        directions.setSelection(1)
        // Position 2 of the minutes spinner is saved as 10, so positions map to minute values
        // rather than being stored as indexes.
        activity.findViewById<Spinner>(R.id.minutes_spinner).setSelection(2)
        val widget = awaitUpdate(id) { activity.findViewById<Button>(R.id.save_button).performClick() }

        val saved = prefs("upcoming_trains_widget_prefs")
        // Keys end in the widget id so that each placed widget keeps its own settings.
        assertEquals("R16", saved.getString("station_id_$id", null))
        assertEquals("Times Sq", saved.getString("station_name_$id", null))
        assertEquals(1, saved.getInt("filter_direction_$id", -1))
        assertEquals(10, saved.getInt("filter_minutes_$id", -1))
        assertEquals("Times Sq", widget.text(R.id.station_name))
        assertEquals("CONEY ISLAND", widget.text(R.id.direction_label))
        // The host keeps a newly placed widget only when its configuration activity returns
        // RESULT_OK with the widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noFavoritesShowsTheMessageAndClose() {
        // No favorites are stored here, and 7 was not returned by any createWidget call.
        val activity = configure(UpcomingTrainsWidgetConfigureActivity::class.java, 7)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.config_message).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.config_content).visibility)
        val close = activity.findViewById<Button>(R.id.save_button)
        assertEquals("CLOSE", close.text.toString())
        close.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun noWidgetIdFinishesCancelled() {
        // The launch intent carries no EXTRA_APPWIDGET_ID.
        val activity = Robolectric.buildActivity(UpcomingTrainsWidgetConfigureActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
