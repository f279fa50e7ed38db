/*
 * Checks the JSON and positional-list forms of `BusFavorite` and `SubwayFavorite`, and the stop
 * links `BusFavorite` builds.
 */
package com.mivotix.subwaytime.subwaytime

import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val route = BusRoute("MTA_M1", "M1", "Harlem", "006CB7", "000000")

    @Test
    fun busFavoritesReadBackWhatToJsonWrites() {
        val stop = BusFavorite("1", "Main St", "North", listOf(route), 0)
        // Removing `defaultRouteIndex` from the JSON shows that it reads back as -1.
        val withoutDefault = stop.copy(stopId = "2").toJson().apply { remove("defaultRouteIndex") }
        assertEquals(listOf(stop, stop.copy(stopId = "2", defaultRouteIndex = -1)), BusFavorite.parseList(JSONArray(listOf(stop.toJson(), withoutDefault)).toString()))
        // A missing required key fails the whole list.
        assertThrows(JSONException::class.java) { BusFavorite.parseList("""[{"stopId": "1"}]""") }
    }

    @Test
    fun positionalListsGiveNullWhenShort() {
        val raw = listOf("MTA_M1", "M1", "Harlem", "006CB7", "000000")
        // Route entries that are short or not lists are dropped.
        assertEquals(BusFavorite("1", "Main St", "North", listOf(route), 0), BusFavorite.fromRawList(listOf("1", "Main St", "North", listOf(raw, raw.take(4), "M2"), 0)))
        // Without its fifth item, the default route index, the whole favorite is null.
        assertNull(BusFavorite.fromRawList(listOf("1", "Main St", "North", listOf(raw))))
        assertEquals(SubwayFavorite("127", "Times Sq", listOf("1", "2")), SubwayFavorite.fromList(listOf("127", "Times Sq", listOf("1", "2"))))
        // A station needs its lines list as the third item.
        assertNull(SubwayFavorite.fromList(listOf("127", "Times Sq")))
    }

    @Test
    fun busStopLinksGiveBackEachValueAsGiven() {
        // Spaces, "&" and the space inside the route ID must be encoded so each query parameter
        // decodes to exactly the given value.
        val link = BusFavorite.buildLinkUri("400123", "Main St & 5 Av", "MTA NYCT_M1")
        assertEquals("Main St & 5 Av", link.getQueryParameter("stopName"))
        assertEquals("MTA NYCT_M1", link.getQueryParameter("defaultRouteID"))
        assertEquals("400123", link.getQueryParameter("stopId"))
        // An empty default route ID leaves the parameter out entirely rather than sending it
        // blank.
        assertEquals(setOf("stopId", "stopName"), BusFavorite.buildLinkUri("400123", "Main St", "").queryParameterNames)
    }
}
