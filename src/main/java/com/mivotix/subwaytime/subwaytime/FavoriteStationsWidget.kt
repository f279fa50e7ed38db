package com.mivotix.subwaytime.subwaytime

/**
 * The favorite bus stops widget's layout and logic, over the favorite stations list.
 */
class FavoriteStationsWidget : FavoriteBusStopsWidget() {
    override val favoritesKey = "favorite_stations"
    override val serviceClass: Class<*> = FavoriteStationsWidgetService::class.java
    override val homeLink = "https://transitwidget.example/link/home/subway"
}
