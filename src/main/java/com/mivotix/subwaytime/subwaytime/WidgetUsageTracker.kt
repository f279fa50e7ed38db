package com.mivotix.subwaytime.subwaytime

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.core.content.edit

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONException
import org.json.JSONObject

object WidgetUsageTracker {

    /**
     * Reads the per-type active-widget counts from [prefs].
     * Returns an empty map when no counts have been stored yet. Gson reads JSON numbers
     * as Double, so the values are converted to Int here.
     */
    fun readActiveWidgetCounts(prefs: SharedPreferences): MutableMap<String, Int> {
        // The "{}" default yields an empty map, so on the first run every existing widget counts
        // as added.
        val json = prefs.getString("active_widget_count", "{}") ?: "{}"
        val raw = Gson().fromJson(json, Map::class.java)
        return raw.entries.associateTo(mutableMapOf()) { (k, v) -> k as String to (v as Number).toInt() }
    }

    /**
     * Detects added/removed widgets since the last call, fires Firebase Analytics and
     * Mixpanel events for each change, and persists the new counts.
     */
    fun trackWidgetChanges(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val prefs = context.getSharedPreferences("widget_usage_prefs", Context.MODE_PRIVATE)

        // Widget types to track.
        val widgetComponents = listOf(
            ComponentName(context, FavoriteStationsWidget::class.java),
            ComponentName(context, UpcomingTrainsWidget::class.java),
            ComponentName(context, CompactUpcomingTrainsWidget::class.java)
        )

        // Derive widget type strings from the simple class names.
        val currentCounts: MutableMap<String, Int> = widgetComponents.fold(mutableMapOf()) { acc, component ->
            val ids = appWidgetManager.getAppWidgetIds(component)
            // Types with no instances are left out rather than stored as zero. The saved map is
            // built the same way, so an unchanged state compares equal.
            if (ids.isNotEmpty()) {
                // The key is the simple class name. Renaming a widget class shows up as all old
                // instances removed and the same number added under the new name.
                acc[component.className.substringAfterLast('.')] = ids.size
            }
            acc
        }

        val previousCounts = readActiveWidgetCounts(prefs)

        // Nothing to do when the counts are unchanged.
        if (currentCounts == previousCounts) return

        // This is created only after the early return, so unchanged calls do no analytics setup.
        val mpInstance = MixpanelAPI.getInstance(
            context.applicationContext, MainActivity.apiKey, true)

        // Added widgets — fire one event per instance that increased.
        for ((type, count) in currentCounts) {
            // Example: saved {UpcomingTrainsWidget=2}, now {UpcomingTrainsWidget=1,
            // FavoriteStationsWidget=1}. This gives one added event for FavoriteStationsWidget,
            // then one removed event for UpcomingTrainsWidget.
            val prev = previousCounts[type] ?: 0
            if (count > prev) {
                repeat(count - prev) { trackWidgetAdded(context, mpInstance, type) }
            }
        }

        // Removed widgets — fire one event per instance that decreased.
        for ((type, count) in previousCounts) {
            val curr = currentCounts[type] ?: 0
            if (count > curr) {
                repeat(count - curr) { trackWidgetRemoved(context, mpInstance, type) }
            }
        }

        // Counts are saved only after all events fire. If an event call throws, the old counts
        // remain and the same changes are reported again on the next call.
        saveActiveWidgetCounts(prefs, currentCounts)
    }

    /** Persists the current per-type active-widget count map to the given [prefs]. */
    fun saveActiveWidgetCounts(prefs: SharedPreferences, counts: MutableMap<String, Int>) {
        val json = Gson().toJson(counts)
        prefs.edit { putString("active_widget_count", json) }
    }

    // -- Analytics helpers ----------------------------------------------------

    fun trackWidgetAdded(context: Context?, mpInstance: MixpanelAPI, widgetType: String) {
        val bundle = Bundle().apply { putString("widget_type", widgetType) }
        // The !! throws NullPointerException when context is null.
        FirebaseAnalytics.getInstance(context!!).logEvent("android_widget_added", bundle)

        // If put fails, the Mixpanel event is still sent, just without the Type property.
        val props = JSONObject().also { try {
            it.put("Type", widgetType)
        } catch (e: JSONException) {
            e.printStackTrace()
        } }
        mpInstance.track("Android Widget Added", props)
    }

    fun trackWidgetRemoved(context: Context?, mpInstance: MixpanelAPI, widgetType: String) {
        val bundle = Bundle().apply { putString("widget_type", widgetType) }
        FirebaseAnalytics.getInstance(context!!).logEvent("android_widget_removed", bundle)

        val props = JSONObject().also { try {
            it.put("Type", widgetType)
        } catch (e: JSONException) {
            e.printStackTrace()
        } }
        mpInstance.track("Android Widget Removed", props)
    }
}
