/*
 * Fetches arrivals for one station over HTTP and parses them into a TrainResponse. fetchTrains
 * runs on the IO dispatcher, reads the whole body, and hands the uptown and downtown arrays to
 * parseTrains. Any failure yields null and is logged as an analytics event.
 */
package app.bus

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object TrainRepository {
    suspend fun fetchTrains(stationId: String, context: Context): TrainResponse? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // The base URL comes from the trains.api system property when set, otherwise from the
            // built-in default, with the station id appended as a path segment.
            val url = URL("${System.getProperty("trains.api", "https://api-server.example")}/arrivals/$stationId")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds, so connecting and each read may wait up to ten
            // seconds before throwing into the catch below.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val json = JSONObject(response)
                // Missing uptown or downtown arrays throw and end in the catch returning null,
                // while missing labels fall back to fixed defaults.
                val uptown = parseTrains(json.getJSONArray("uptown"))
                val downtown = parseTrains(json.getJSONArray("downtown"))
                val uptownLabel = json.optString("uptown_label", "UPTOWN & QUEENS")
                val downtownLabel = json.optString("downtown_label", "DOWNTOWN & BROOKLYN")
                TrainResponse(uptown, downtown, uptownLabel, downtownLabel)
            } else {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val params = Bundle().apply {
                    putString("type", "train")
                    putString("message", "Response code ${connection.responseCode}")
                }
                firebaseAnalytics.logEvent("android_widget_fetch_error", params)
                null
            }
        } catch (e: Exception) {
            // Every exception, including a JSON error in parseTrains, lands here and logs the same
            // event name as a bad response code, told apart only by the message.
            e.printStackTrace()
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                putString("type", "train")
                putString("message", e.localizedMessage)
            }
            firebaseAnalytics.logEvent("android_widget_fetch_error", params)
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun parseTrains(jsonArray: JSONArray): List<TrainInfo> {
        val list = mutableListOf<TrainInfo>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            list.add(
                TrainInfo(
                    lastStop = obj.getString("last_stop"),
                    lineName = obj.getString("line_name"),
                    inMinutes = obj.getInt("in_mins"),
                    arrivalTimestamp = obj.getLong("arrival_timestamp"),
                    trainId = obj.getString("train_id"),
                    isExpressDiamond = obj.optBoolean("is_express_diamond", false)
                )
            )
        }
        return list
    }
}
