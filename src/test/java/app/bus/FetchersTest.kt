/*
 * Checks that `TrainRepository` and `BusStopFetcher` parse answers served by `ServedTest`'s
 * loopback server, and that every bad answer gives null and is logged once as an analytics error
 * event. Bad answers cover a non-200 status, a body missing one of its arrays, and a path with no
 * answer, which the server serves as 404.
 */
package app.bus

import com.mivotix.subwaytime.subwaytime.BusRoute
import com.mivotix.subwaytime.subwaytime.app
import com.mivotix.subwaytime.subwaytime.ServedTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FetchersTest : ServedTest() {
    @Test
    fun answersAreParsedWithTheirDefaults() = runBlocking {
        answers["/arrivals/1"] = 200 to """{"uptown": [{"last_stop": "Jamaica", "line_name": "F", "in_mins": 3, "arrival_timestamp": 17, "train_id": "t1"}], "downtown": []}"""
        // The absent `is_express_diamond` reads as false and the absent direction labels fall back
        // to the two default labels.
        assertEquals(TrainResponse(listOf(TrainInfo("Jamaica", "F", 3, 17, "t1", false)), emptyList(), "UPTOWN & QUEENS", "DOWNTOWN & BROOKLYN"), TrainRepository.fetchTrains("1", app))
        answers["/bus_stop/2"] = 200 to """{"buses": [{"route_id": "B41", "headsign": "KINGS PLAZA", "arrival_text": "4 min"}],
            "routes": [{"id": "B41", "short_name": "B41", "route_name": "Flatbush Av", "color": "00933C"}]}"""
        assertEquals(BusArrivalData(listOf(BusArrival("B41", "KINGS PLAZA", "4 min")), listOf(BusRoute("B41", "B41", "Flatbush Av", "00933C"))), BusStopFetcher.fetchBusData("2", app))
    }

    @Test
    fun badAnswersGiveNullAndAreReported() = runBlocking {
        answers["/arrivals/203"] = 203 to """{"uptown": [], "downtown": []}"""
        answers["/arrivals/partial"] = 200 to """{"uptown": []}"""
        answers["/bus_stop/202"] = 202 to """{"buses": [], "routes": []}"""
        answers["/bus_stop/partial"] = 200 to """{"buses": []}"""
        // Each of these three cases gives null for trains and again for buses, six failed fetches
        // in all.
        for (id in listOf("203", "partial", "missing")) assertNull(TrainRepository.fetchTrains(id, app))
        for (id in listOf("202", "partial", "missing")) assertNull(BusStopFetcher.fetchBusData(id, app))

        // Only the two non-200 answers carry a "Response code" message; the partial and missing
        // ones are logged with other messages.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertEquals(6, events.count { it.startsWith("android_widget_fetch_error {message=") })
        assertEquals(listOf("Response code 203, type=train}", "Response code 202, type=bus}"), events.filter { "Response code" in it }.map { it.substringAfter("message=") })
    }
}
