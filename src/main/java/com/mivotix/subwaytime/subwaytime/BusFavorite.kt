/*
 * Holds a saved bus stop (stop, direction, its routes and a default route index) and converts it
 * to and from org.json objects, positional raw lists and an https link Uri. toJson and parseList
 * are the JSON pair, while fromRawList and buildLinkUri are separate entry points with no shared
 * state.
 */
package com.mivotix.subwaytime.subwaytime

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

data class BusFavorite(
    val stopId: String,
    val stopName: String,
    val direction: String,
    val routes: List<BusRoute>,
    val defaultRouteIndex: Int
) {
    /**
     * The key names written here, plus those BusRoute.toJson writes, are what parseList reads
     * back, so renaming a key on one side breaks the round trip.
     */
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("stopId", stopId)
        obj.put("stopName", stopName)
        obj.put("direction", direction)
        val arr = JSONArray()
        for (r in routes) { arr.put(r.toJson()) }
        obj.put("routes", arr)
        obj.put("defaultRouteIndex", defaultRouteIndex)
        return obj
    }

    companion object {
        /**
         * A missing key or wrong type makes org.json throw JSONException, which aborts the whole
         * list rather than skipping that entry.
         */
        fun parseList(jsonString: String): List<BusFavorite> {
            val list = mutableListOf<BusFavorite>()
            val arr = JSONArray(jsonString)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val stopId = obj.getString("stopId")
                val stopName = obj.getString("stopName")
                val direction = obj.getString("direction")
                val routesArr = obj.getJSONArray("routes")
                val routes = mutableListOf<BusRoute>()
                for (j in 0 until routesArr.length()) {
                    val r = routesArr.getJSONObject(j)
                    routes.add(BusRoute(
                        routeId = r.getString("routeId"),
                        shortName = r.getString("shortName"),
                        routeName = r.getString("routeName"),
                        color = r.getString("color"),
                        textColor = r.getString("textColor")
                    ))
                }
                // Entries without the key get -1, which no route list index can equal.
                val defaultRouteIndex = if (obj.has("defaultRouteIndex")) obj.getInt("defaultRouteIndex") else -1
                list.add(BusFavorite(stopId, stopName, direction, routes, defaultRouteIndex))
            }
            return list
        }

        fun buildLinkUri(stopId: String, stopName: String, defaultRouteId: String): Uri {
            // Values go in raw: appendQueryParameter encodes each of them once.
            val params = mutableListOf("stopId" to stopId, "stopName" to stopName)
            // An empty route id leaves the parameter out, e.g. stopId 123, stopName "5 Av & 34 St"
            // and defaultRouteId "" give ?stopId=123&stopName=5%20Av%20%26%2034%20St.
            if (defaultRouteId.isNotEmpty()) {
                params.add("defaultRouteID" to defaultRouteId)
            }
            return Uri.Builder()
                .scheme("https")
                .authority("app-links.example")
                .path("/link/bus_stop/")
                .apply { for ((key, value) in params) { appendQueryParameter(key, value) } }
                .build()
        }

        fun fromRawList(data: List<*>): BusFavorite? {
            // Fields are positional: stopId, stopName, direction, route list, default index; fewer
            // than five yields null, while a wrong element type throws ClassCastException.
            if (data.size < 5) return null
            // Elements of the route list that are not lists, or that BusRoute.fromList maps to
            // null, are dropped.
            val routes = (data[3] as List<*>).mapNotNull { (it as? List<*>)?.let { raw -> BusRoute.fromList(raw) } }
            // Number.toInt truncates, so a decoded 2.0 or 2.7 both become index 2.
            return BusFavorite(data[0] as String, data[1] as String, data[2] as String, routes, (data[4] as Number).toInt())
        }
    }
}
