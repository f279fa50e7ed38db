/*
 * Feeds a home-screen collection widget with one row per saved favorite station, parsed from a
 * JSON string given at construction. onCreate and onDataSetChanged both rebuild the stations list
 * from that same string. getViewAt turns each entry into a row with its name, its line badges and
 * a click fill-in intent.
 */
package app.bus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.mivotix.subwaytime.subwaytime.SubwayFavorite
import org.json.JSONArray

class StationWidgetFactory(
    private val context: Context,
    private val favoritesString: String,
) : RemoteViewsService.RemoteViewsFactory {

    private val stations = mutableListOf<SubwayFavorite>()

    /**
     * Clearing first and then adding entry by entry means a malformed entry stops parsing there
     * but keeps the stations read before it; each entry needs stationId, stationName and a lines
     * array of strings.
     */
    private fun loadStations() {
        stations.clear()
        try {
            val jsonArray = JSONArray(favoritesString)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val id = jsonObject.getString("stationId")
                val name = jsonObject.getString("stationName")

                val linesArray = jsonObject.getJSONArray("lines")
                val lines = (0 until linesArray.length()).map { j -> linesArray.getString(j) }

                stations.add(SubwayFavorite(id, name, lines))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        loadStations()
    }

    /**
     * favoritesString never changes, so a refresh reparses the same JSON and yields the same rows.
     */
    override fun onDataSetChanged() {
        loadStations()
    }

    override fun onDestroy() {
        stations.clear()
    }

    override fun getCount(): Int = stations.size

    override fun getViewAt(position: Int): RemoteViews? {
        // Returns null for positions outside the list instead of letting the index throw.
        if (position < 0 || position >= stations.size) {
            return null
        }

        val station = stations[position]
        val rv = RemoteViews(context.packageName, R.layout.station_appwidget_item).apply {
            setTextViewText(R.id.station_name, station.stationName)

            // Clears the badge container so it holds only the badges added below, one per line in
            // list order.
            removeAllViews(R.id.train_row_badges)
            station.lines.forEach { line ->
                val badgeRv = RemoteViews(context.packageName, R.layout.train_badge_small)
                badgeRv.setTextViewText(R.id.train_name, line)
                badgeRv.setTextColor(R.id.train_name, LineColors.getBulletTextColor(line))
                // Station rows always pass false, so they never get express shapes.
                badgeRv.setInt(R.id.train_name, "setBackgroundResource", LineColors.getBulletRes(line, false))
                if (line == "SIR") {
                    badgeRv.setFloat(R.id.train_name, "setTextSize", 11f)
                }
                addView(R.id.train_row_badges, badgeRv)
            }
        }

        // Fill-in intent for clicking on station row
        val fillInIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            data = Uri.parse("https://app-links.example/link/station/${station.stationId}")
            putExtra("station_id", station.stationId)
        }
        // The fill-in intent is merged into the click template set on the collection, adding this
        // row's station link and station_id extra.
        rv.setOnClickFillInIntent(R.id.widget_top_row, fillInIntent)

        return rv
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
