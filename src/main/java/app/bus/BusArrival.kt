package app.bus

/**
 * One bus arrival from the "buses" JSON array; routeId links it to its BusRoute.
 */
data class BusArrival(
    val routeId: String,
    val headsign: String,
    val arrivalText: String
)
