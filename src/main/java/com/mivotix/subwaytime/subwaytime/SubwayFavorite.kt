/*
 * Holds a favorite subway station's id, name and lines. fromList reads it by position from a raw
 * list, and toJson turns it into a JSON object.
 */
package com.mivotix.subwaytime.subwaytime

import org.json.JSONArray
import org.json.JSONObject

data class SubwayFavorite(
    val stationId: String,
    val stationName: String,
    val lines: List<String>
) {
    companion object {
        fun fromList(list: List<Any?>): SubwayFavorite? {
            if (list.size < 3) return null
            // Index 2 must be a List whose elements are all Strings, or the casts throw.
            return SubwayFavorite(
                stationId = list[0] as String,
                stationName = list[1] as String,
                lines = (list[2] as List<*>).map { it as String }
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("stationId", stationId)
            put("stationName", stationName)
            // The lines are wrapped in a JSONArray so they are written as a JSON array.
            put("lines", JSONArray(lines))
        }
    }
}
