/*
 * Feeds a collection widget with rows for a fixed list of upcoming trains passed in at
 * construction. onCreate reads this widget's saved filter settings, and onDataSetChanged applies
 * the minute filter and row cap to produce visibleTrains. getViewAt renders each visible train,
 * and until onDataSetChanged runs, getCount is 0.
 */
package app.bus

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class TrainWidgetFactory(
    private val context: Context,
    private val intent: Intent,
    private val trainInfos: List<TrainInfo>,
) : RemoteViewsService.RemoteViewsFactory {

    private var direction = Direction.UPTOWN
    private var filterMinutes = 0
    private var visibleTrains: List<TrainInfo> = emptyList()
    private var stationId = ""

    override fun onCreate() {
        // Preference keys carry the widget id, so each widget instance keeps its own direction,
        // minute filter and station id.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val sharedPrefs = context.getSharedPreferences("upcoming_trains_widget_prefs", Context.MODE_PRIVATE)
        // The stored int is used as an index into Direction.entries, with 0 when nothing is
        // stored.
        direction = Direction.entries[sharedPrefs.getInt("filter_direction_$widgetId", 0)]
        filterMinutes = sharedPrefs.getInt("filter_minutes_$widgetId", 0)
        stationId = sharedPrefs.getString("station_id_$widgetId", null) ?: ""
    }

    override fun onDataSetChanged() {
        if (trainInfos.isNotEmpty()) {
            // A filter of 0 or less keeps every train; with filterMinutes 5, trains at 2, 5 and 9
            // minutes become 5 and 9, since the bound is inclusive.
            val filtered = if (filterMinutes > 0) {
                trainInfos.filter { it.inMinutes >= filterMinutes }
            } else {
                trainInfos
            }

            // Show at most 8 trains
            visibleTrains = filtered.take(8)
        } else {
            visibleTrains = emptyList()
        }
    }

    override fun onDestroy() {
        visibleTrains = emptyList()
    }

    override fun getCount(): Int = visibleTrains.size

    override fun getViewAt(position: Int): RemoteViews? {
        if (position < 0 || position >= visibleTrains.size) {
            return null
        }

        val train = visibleTrains[position]
        val rv = RemoteViews(context.packageName, R.layout.train_row).apply {
            // Line bullet
            val bulletRv = RemoteViews(context.packageName, R.layout.train_badge_small)
            bulletRv.setTextViewText(R.id.train_name, train.lineName)
            bulletRv.setTextColor(R.id.train_name, LineColors.getBulletTextColor(train.lineName))
            // Unlike station rows, the express flag from the feed selects the badge shape here.
            bulletRv.setInt(R.id.train_name, "setBackgroundResource", LineColors.getBulletRes(train.lineName, train.isExpressDiamond))
            if (train.lineName == "SIR") {
                bulletRv.setFloat(R.id.train_name, "setTextSize", 11f)
            }

            removeAllViews(R.id.train_badge_container)
            addView(R.id.train_badge_container, bulletRv)

            // An arrival 3 minutes away shows as 3 min.
            setTextViewText(R.id.arrival_time, "${train.inMinutes} min")
            setTextViewText(R.id.widget_train_destination, train.lastStop)
        }

        // Fill-in intent for clicking on train row
        val fillInIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Every row opens the same station link, since stationId comes from the widget's
            // preferences rather than from the train.
            data = Uri.parse("https://app-links.example/link/station/$stationId")
        }
        rv.setOnClickFillInIntent(R.id.train_row_root, fillInIntent)

        return rv
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
