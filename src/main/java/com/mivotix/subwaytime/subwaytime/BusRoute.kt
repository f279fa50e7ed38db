/*
 * Holds one bus route's id, names and hex colors. fromList builds it by position from a raw list,
 * and toJson writes it back out as a JSON object using the same field names.
 */
package com.mivotix.subwaytime.subwaytime

import org.json.JSONObject

data class BusRoute(
    val routeId: String,
    val shortName: String,
    val routeName: String,
    val color: String,
    val textColor: String = "FFFFFF"
) {
    companion object {
        // Positional parsing; fields beyond index 4 are ignored.
        fun fromList(list: List<Any?>): BusRoute? {
            if (list.size < 5) return null
            // A list with fewer than five entries gives null. A non-String value in any of the
            // first five slots throws ClassCastException. Because index 4 is always read, the
            // textColor default never applies here.
            return BusRoute(
                routeId   = list[0] as String,
                shortName = list[1] as String,
                routeName = list[2] as String,
                color     = list[3] as String,
                textColor = list[4] as String,
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("routeId", routeId)
            put("shortName", shortName)
            put("routeName", routeName)
            put("color", color)
            put("textColor", textColor)
        }
    }

}
