/*
 * Places the favorite stations widget, which reuses the bus-stops layout, and checks the rows from
 * `FavoriteStationsWidgetService`'s factory and the empty state.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoriteStationsWidgetTest {
    /**
     * The stations widget is created with the bus-stops layout, the same one its parent class
     * draws into.
     */
    private fun place() = widgetView(shadowOf(AppWidgetManager.getInstance(app)).createWidget(FavoriteStationsWidget::class.java, R.layout.widget_layout_favorite_bus_stops))

    @Test
    fun placedWidgetListsEachFavoriteStation() {
        // Lines "1", "N" and "SIR" test the default badge, a line with its own drawable and a
        // three-letter badge.
        val stations = listOf(SubwayFavorite("127", "Times Sq-42 St", listOf("1", "N", "SIR")), SubwayFavorite("A27", "42 St", listOf("A")))
        prefs("widget_preferences").edit().putString("favorite_stations", JSONArray(stations.map { it.toJson() }).toString()).commit()
        val view = place()
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_empty_view).visibility)

        val intent = adapterIntent(view.findViewById(R.id.widget_list))
        val (first, second) = rows(Robolectric.buildService(FavoriteStationsWidgetService::class.java, intent).create().get().onGetViewFactory(intent))
        assertEquals("Times Sq-42 St", first.text(R.id.station_name))
        // Badges are added as child views of the row, one per line, so they are read back from the
        // container.
        val badges = first.findViewById<ViewGroup>(R.id.train_row_badges).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
        assertEquals(listOf("1", "N", "SIR"), badges.map { it.text.toString() })
        assertEquals(R.drawable.circle_nqrw, shadowOf(badges[1].background).createdFromResId)
        // The three-letter badge uses a smaller text size than the one-letter badges.
        assertEquals(11f, badges[2].textSize)
        // The first row's click opens the station link built from its ID.
        assertEquals("https://app-links.example/link/station/127", fillIn(first).dataString)
        // Rows also carry the station ID as an extra.
        assertEquals("A27", fillIn(second).getStringExtra("station_id"))
    }

    @Test
    fun emptyFavoritesShowTheEmptyView() {
        // An empty JSON array counts as no favorites, the same as a missing key.
        prefs("widget_preferences").edit().putString("favorite_stations", "[]").commit()
        val view = place()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_empty_view).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_list).visibility)
    }
}
