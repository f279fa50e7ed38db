/*
 * Checks that starting MainActivity compares the placed widgets of each type with the counts saved
 * in widget_usage_prefs. It logs an analytics event for each type that grew or shrank and saves
 * the new counts, so a second start with nothing changed logs nothing.
 */
package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WidgetUsageTrackerTest {
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun startingTheAppReportsWhatChangedSinceLastTime() {
        // 3 UpcomingTrains and 1 Compact are saved, while 2 UpcomingTrains and 1 Favorite are
        // placed: Favorite counts as added, and the other two as removed.
        prefs("widget_usage_prefs").edit().putString("active_widget_count", """{"UpcomingTrainsWidget": 3, "CompactUpcomingTrainsWidget": 1}""").commit()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.createWidgets(UpcomingTrainsWidget::class.java, R.layout.upcoming_trains_widget, 2)
        manager.createWidget(FavoriteStationsWidget::class.java, R.layout.widget_layout_favorite_bus_stops)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(listOf(
            "android_widget_added {widget_type=FavoriteStationsWidget}",
            "android_widget_removed {widget_type=UpcomingTrainsWidget}",
            "android_widget_removed {widget_type=CompactUpcomingTrainsWidget}"
        ), events())
        // The saved counts leave out the type that fell to zero.
        assertEquals(mapOf("FavoriteStationsWidget" to 1, "UpcomingTrainsWidget" to 2), WidgetUsageTracker.readActiveWidgetCounts(prefs("widget_usage_prefs")))

        ShadowLog.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(emptyList<String>(), events())
    }
}
