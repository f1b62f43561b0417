// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// tile layers. Tiles are never fetched; the overlay only keeps its provider.
package com.google.android.gms.maps.model

import java.net.URL

interface TileProvider

/**
 * Width and height are ignored, as no tile is fetched.
 */
abstract class UrlTileProvider(width: Int, height: Int) : TileProvider {
    abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?
}

class TileOverlayOptions {
    var tileProvider: TileProvider? = null; private set

    fun tileProvider(provider: TileProvider) = apply { tileProvider = provider }
    fun zIndex(z: Float) = this
}

class TileOverlay internal constructor(options: TileOverlayOptions, private val owner: MutableList<TileOverlay>) {
    val tileProvider = options.tileProvider

    fun remove() {
        owner.remove(this)
    }
}
