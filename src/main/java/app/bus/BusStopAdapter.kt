/*
 * Supplies list rows for saved bus stops, binding each BusFavorite to a bus_stop_item layout with
 * its name, upper-cased direction and up to four route badges. Rows are recycled through
 * convertView, so getView sets the visibility, text and colors of every badge slot on each call
 * rather than relying on the inflated defaults.
 */
package app.bus

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.mivotix.subwaytime.subwaytime.BusFavorite
import com.mivotix.subwaytime.subwaytime.R
import java.util.Locale

class BusStopAdapter(
    private val context: Context,
    private val stops: List<BusFavorite>
) : BaseAdapter() {

    override fun getCount(): Int = stops.size
    override fun getItem(position: Int): Any = stops[position]
    /**
     * The item id is simply the row position, so it follows the list order rather than identifying
     * a particular stop.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row may still carry an earlier stop's badges, which is why each slot below is
        // explicitly shown and filled, or hidden.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.bus_stop_item, parent, false)
        val stop = stops[position]

        // Set the stop name.
        view.findViewById<TextView>(R.id.stop_name).text = stop.stopName

        // Set the direction label.
        val directionView = view.findViewById<TextView>(R.id.direction)
        directionView.text = stop.direction.uppercase()

        // Get references to the four route views.
        val routeViews = listOf(
            view.findViewById<TextView>(R.id.bus_route_1),
            view.findViewById<TextView>(R.id.bus_route_2),
            view.findViewById<TextView>(R.id.bus_route_3),
            view.findViewById<TextView>(R.id.bus_route_4)
        )

        // For each route in the stop, update its corresponding TextView.
        for (i in routeViews.indices) {
            val routeView = routeViews[i]
            // With more than four routes only the first three get badges and the fourth slot shows
            // the remainder; for six routes, slots 0 to 2 show routes 0 to 2 and slot 3 reads
            // "+3".
            if (i == routeViews.lastIndex && stop.routes.size > 4) {
                // For the last slot when there are more than 4 routes, show "+N"
                routeView.visibility = View.VISIBLE
                routeView.text = String.format(Locale.US, "+%d", stop.routes.size - 3)
                routeView.setBackgroundResource(R.drawable.bus_badge_more)
                routeView.setTextColor(Color.parseColor("#FFFFFF"))
            } else if (i < stop.routes.size) {
                val route = stop.routes[i]
                routeView.visibility = View.VISIBLE
                routeView.text = route.shortName
                val badgeRes = LineColors.getStationIconRes(route.color)
                // Text takes the route's own textColor, except white when the returned badge is
                // bus_badge_more.
                val textColor = if (
                    badgeRes != R.drawable.bus_badge_more) {
                    route.textColor
                }
                else {
                    "FFFFFF"
                }
                routeView.setBackgroundResource(badgeRes)
                // Stored colors lack the leading hash, so one is prepended before parsing.
                routeView.setTextColor(Color.parseColor("#" + textColor))
            } else {
                // Hide the TextView if there is no corresponding route.
                routeView.visibility = View.GONE
            }
        }

        return view
    }
}
