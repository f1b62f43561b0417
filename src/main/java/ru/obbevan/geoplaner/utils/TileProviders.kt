/*
 * Lists the map tile sources the app can show, each pairing a provider of 256-pixel square tiles
 * with a display name.
 */
package ru.obbevan.geoplaner.utils

import com.google.android.gms.maps.model.UrlTileProvider
import java.net.URL

enum class TileProviders(val provider: UrlTileProvider, val providerName: String) {

    OSM_TILES(object : UrlTileProvider(256, 256) {
        // Builds the tile address from zoom, x and y; the two sources differ only in URL layout.
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
            /* Return osm tile URL */
            val urlString = "https://tile.openstreetmap.org/$zoom/$x/$y.png"
            return URL(urlString)
        }
    }, "OpenStreetMap"),

    DOUBLEGIS_TILES(object : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
            /* Return 2gis tile URL */
            val urlString = "http://tile2.maps.2gis.com/tiles?&v=1&x=$x&y=$y&z=$zoom"
            return URL(urlString)
        }
    }, "2GIS")
}
