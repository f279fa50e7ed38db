package app.bus

import com.mivotix.subwaytime.subwaytime.BusRoute

/**
 * Contains both arrival data and the sublist of all routes serving this stop.
 * We include the "routes" here so that we know each route's name and color.
 */
data class BusArrivalData(
    val arrivals: List<BusArrival>,
    val routes: List<BusRoute>
)
