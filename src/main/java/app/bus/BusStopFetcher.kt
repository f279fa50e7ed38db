/*
 * Fetches arrival information for one bus stop with an HTTP GET and turns the JSON reply into a
 * BusArrivalData holding the parsed arrivals and routes. The work runs on the IO dispatcher, so
 * callers suspend rather than block. A non-200 status or any thrown exception is logged to
 * Firebase Analytics as an android_widget_fetch_error event tagged with type bus, and the function
 * then returns null; the connection is disconnected in every case.
 */
package app.bus

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivotix.subwaytime.subwaytime.BusRoute
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BusStopFetcher {

    /**
     * Returns the arrivals data for the given stopId, or null on failure.
     * This method fetches a JSON object with the following keys:
     *  - "buses": a list of arrival objects (each with route_id, headsign, arrival_text)
     *  - "routes": a list of route objects (each with id, short_name, route_name, color)
     */
    suspend fun fetchBusData(stopId: String, context: Context): BusArrivalData? {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // The base address comes from the buses.api system property, falling back to the
                // built-in host when it is unset, and the stop id is appended as the last path
                // segment.
                val urlString = "${System.getProperty("buses.api", "https://bus-api.example")}/bus_stop/$stopId"
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // A connect or read that exceeds 10 seconds throws and ends in the catch block.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // The whole body is read into memory, and the reader closed by use, before the
                // status code is inspected.
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val json = JSONObject(responseText)
                    val arrivalsList = mutableListOf<BusArrival>()

                    // Parse "buses"
                    val arrivalsArray = json.getJSONArray("buses")
                    // getJSONArray, getJSONObject and getString throw if a key is missing or has
                    // the wrong type, so one malformed entry sends the whole call to the catch
                    // block and yields null rather than a partial list.
                    for (i in 0 until arrivalsArray.length()) {
                        val obj = arrivalsArray.getJSONObject(i)
                        arrivalsList.add(
                            BusArrival(
                                routeId = obj.getString("route_id"),
                                headsign = obj.getString("headsign"),
                                arrivalText = obj.getString("arrival_text")
                            )
                        )
                    }

                    // Parse "routes"
                    val routesList = mutableListOf<BusRoute>()
                    val routesArray = json.getJSONArray("routes")
                    for (i in 0 until routesArray.length()) {
                        val route = routesArray.getJSONObject(i)
                        // BusRoute is built positionally from id, short_name, route_name and
                        // color, in that order.
                        routesList.add(
                            BusRoute(
                                route.getString("id"),
                                route.getString("short_name"),
                                route.getString("route_name"),
                                route.getString("color")
                            )
                        )
                    }
                    // As the lambda's last expression this becomes the value of withContext, and
                    // so the return value of fetchBusData.
                    BusArrivalData(
                        arrivals = arrivalsList,
                        routes = routesList
                    )
                } else {
                    println("Request failed with status code: ${connection.responseCode}")
                    val params = Bundle()
                    params.putString("type", "bus")
                    params.putString("message", "Response code ${connection.responseCode}")
                    FirebaseAnalytics.getInstance(context).logEvent("android_widget_fetch_error", params)
                    null
                }
            } catch (e: Exception) {
                // Failures from URL building, networking and JSON parsing all end here; the
                // localized message sent with the event can be null.
                e.printStackTrace()
                val params = Bundle()
                params.putString("type", "bus")
                params.putString("message", e.localizedMessage)
                FirebaseAnalytics.getInstance(context).logEvent("android_widget_fetch_error", params)
                null
            } finally {
                // connection is still null if the failure came before openConnection returned,
                // hence the safe call.
                connection?.disconnect()
            }
        }
    }
}
