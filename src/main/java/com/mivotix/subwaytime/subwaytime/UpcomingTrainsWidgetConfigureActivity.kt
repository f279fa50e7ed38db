/*
 * Lets the user configure one upcoming-trains home screen widget: it reads the widget id from the
 * launching intent, restores that widget's station, direction and minute filter from
 * SharedPreferences, and fills three spinners. Stations come from the favorites JSON in
 * widget_preferences, and picking one fetches trains in a coroutine to relabel the direction
 * spinner. Saving writes the settings under keys suffixed with the widget id, asks the matching
 * widget class to redraw and returns RESULT_OK. A subclass that overrides isCompact switches both
 * the prefs file and the widget class that gets updated.
 */
package com.mivotix.subwaytime.subwaytime

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.bus.Direction
import app.bus.TrainRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

open class UpcomingTrainsWidgetConfigureActivity : Activity() {

    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    private var selectedStation: SubwayFavorite? = null
    private var filterDirection: Direction = Direction.UPTOWN
    private var filterMinutes: Int = 0
    private var stationId: String = ""
    /**
     * Subclasses override this to true to use the compact prefs file and
     * CompactUpcomingTrainsWidget; it is read in onCreate and in saveSelection.
     */
    protected open val isCompact: Boolean get() = false
    private var prefsName: String = "upcoming_trains_widget_prefs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that any exit before saving, including the close button and back, reports
        // cancel to the widget host, which then discards the new widget.
        setResult(RESULT_CANCELED)

        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id there is no widget to configure or to key the prefs by.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Must come before the prefs reads below, or a compact widget would load the standard
        // widget's settings.
        if (isCompact) {
            prefsName = "compact_upcoming_trains_widget_prefs"
        }

        // Load existing stationId, direction, and minutes filter
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // Loaded before loadFavoriteStations, which uses it to preselect the saved station.
        stationId = prefs.getString("station_id_$appWidgetId", null) ?: ""
        val dirInt = prefs.getInt("filter_direction_$appWidgetId", 0)
        // The stored int is a Direction ordinal; 0, the default for a new widget, is the first
        // constant.
        filterDirection = Direction.values()[dirInt]
        filterMinutes = prefs.getInt("filter_minutes_$appWidgetId", 0)

        setContentView(R.layout.activity_upcoming_trains_widget_configure)

        findViewById<ImageView>(R.id.configure_widget_close_button).setOnClickListener { finish() }

        // Also builds the station spinner, so it must run after setContentView.
        val hasStations = loadFavoriteStations()
        // With no favorites the form is hidden, a message is shown and the save button only closes
        // the activity, leaving the result canceled.
        if (!hasStations) {
            findViewById<LinearLayout>(R.id.config_content).visibility = android.view.View.GONE
            findViewById<LinearLayout>(R.id.config_message).visibility = android.view.View.VISIBLE
            findViewById<Button>(R.id.save_button).text = "CLOSE"
            findViewById<Button>(R.id.save_button).setOnClickListener { finish() }
            return
        }
        // Direction spinner
        val directionSpinner = findViewById<Spinner>(R.id.direction_spinner)
        // Spinner position is used directly as a Direction ordinal, so label order must follow
        // enum order; these labels are replaced by fetched ones once a station loads.
        val dirLabels = arrayOf("Uptown - The Bronx - Queens", "Downtown - Brooklyn")
        val dirAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, dirLabels)
        dirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        directionSpinner.adapter = dirAdapter
        directionSpinner.setSelection(filterDirection.ordinal)
        directionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                filterDirection = Direction.values()[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Minutes spinner
        val minutesSpinner = findViewById<Spinner>(R.id.minutes_spinner)
        val minuteLabels = arrayOf("All arrivals", "> 5 min away", "> 10 min away", "> 15 min away")
        val minutesAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, minuteLabels)
        minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        minutesSpinner.adapter = minutesAdapter
        // Maps the stored minute threshold to a spinner position, e.g. 10 gives position 2; any
        // other value, such as 0 or 7, selects All arrivals.
        val minuteIndex = when (filterMinutes) { 5 -> 1; 10 -> 2; 15 -> 3; else -> 0 }
        minutesSpinner.setSelection(minuteIndex)
        minutesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                filterMinutes = when (minutesSpinner.selectedItemPosition) { 1 -> 5; 2 -> 10; 3 -> 15; else -> 0 }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.save_button).setOnClickListener {
            saveSelection()
        }
    }

    private fun loadFavoriteStations(): Boolean {
        // Favorites are a JSON array of objects with stationId, stationName and a lines string
        // array, defaulting to an empty array when the key is absent.
        val favJson = getSharedPreferences("widget_preferences", Context.MODE_PRIVATE)
            .getString("favorite_stations", "[]")

        val subwayFavorites = mutableListOf<SubwayFavorite>()
        try {
            val array = JSONArray(favJson)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val stationId = obj.getString("stationId")
                val stationName = obj.getString("stationName")
                val linesArr = obj.getJSONArray("lines")
                val lines = (0 until linesArr.length()).map { linesArr.getString(it) }
                subwayFavorites.add(SubwayFavorite(stationId, stationName, lines))
            }
        } catch (e: Exception) { e.printStackTrace() }

        if (subwayFavorites.isEmpty()) return false

        val spinner = findViewById<Spinner>(R.id.station_spinner)
        val adapter = object : ArrayAdapter<SubwayFavorite>(this, android.R.layout.simple_spinner_item, subwayFavorites) {
            private fun bindView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
                // The cast to TextView relies on this layout's root view being a TextView.
                val view = convertView ?: layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
                val station = getItem(position)!!
                (view as TextView).text =
                    "${station.stationName} (${station.lines.joinToString(" ")})"
                return view
            }
            override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup) =
                bindView(position, convertView, parent)
            override fun getDropDownView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup) =
                bindView(position, convertView, parent)
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Position of the saved station among the favorites, used to preselect it.
        val currentIndex = subwayFavorites.indexOfFirst { it.stationId == stationId }
        spinner.setSelection(currentIndex)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                selectedStation = subwayFavorites[position]
                // Each selection starts a new coroutine on the main thread; a null fetch result
                // leaves the direction labels unchanged.
                CoroutineScope(Dispatchers.Main).launch {
                    val station = selectedStation!!
                    val result = TrainRepository.fetchTrains(station.stationId, this@UpcomingTrainsWidgetConfigureActivity)
                    if (result == null) return@launch
                    val spinner = findViewById<Spinner>(R.id.direction_spinner)
                    val labels = arrayOf(
                        titleCaseName(result.uptownLabel),
                        titleCaseName(result.downtownLabel)
                    )
                    // Replacing the adapter resets the selection, so the current filterDirection
                    // is reselected right after.
                    val adapter = ArrayAdapter(this@UpcomingTrainsWidgetConfigureActivity, android.R.layout.simple_spinner_item, labels)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinner.adapter = adapter
                    spinner.setSelection(filterDirection.ordinal)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // With no station, saveSelection returns without saving.
                selectedStation = null
            }
        }
        return true
    }

    private fun saveSelection() {
        // Save does nothing until a station is selected, and the activity stays open.
        val station = selectedStation ?: return

        val minuteSpinner = findViewById<Spinner>(R.id.minutes_spinner)
        // Minutes are taken from the spinner position at save time, e.g. position 3 stores 15.
        val selMinutes = when (minuteSpinner.selectedItemPosition) { 1 -> 5; 2 -> 10; 3 -> 15; else -> 0 }

        // Keys carry the widget id so several widgets keep separate settings; station_name is
        // stored too, and apply writes asynchronously.
        getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString("station_id_$appWidgetId", station.stationId)
            .putString("station_name_$appWidgetId", station.stationName)
            .putInt("filter_direction_$appWidgetId", filterDirection.ordinal)
            .putInt("filter_minutes_$appWidgetId", selMinutes)
            .apply()

        // Redraws the widget with the new settings before control returns to the host.
        val appWidgetManager = AppWidgetManager.getInstance(this)
        if (isCompact) {
            val widget = CompactUpcomingTrainsWidget()
            widget.updateWidget(this, appWidgetManager, appWidgetId)
        } else {
            val widget = UpcomingTrainsWidget()
            widget.refreshWidget(this, appWidgetManager, appWidgetId)
        }

        // RESULT_OK with the same widget id confirms the placement to the host.
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(RESULT_OK, resultValue)
        finish()
    }

    // Title-cases each space-separated word, then capitalizes each hyphen-separated part.
    private fun titleCaseName(name: String): String =
        name.split(" ").joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.uppercase() } }
            .split("-").joinToString("-") { it.replaceFirstChar { c -> c.uppercase() } }
}
