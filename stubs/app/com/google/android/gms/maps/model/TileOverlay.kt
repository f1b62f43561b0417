// Part of the stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt:
// tile layers. Tiles are never fetched; the overlay only keeps its provider.
package com.google.android.gms.maps.model

import java.net.URL

interface TileProvider

abstract class UrlTileProvider(val width: Int, val height: Int) : TileProvider {
    abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?
}

class TileOverlayOptions {
    var tileProvider: TileProvider? = null; private set
    var zIndex: Float = 0f; private set

    fun tileProvider(provider: TileProvider) = apply { tileProvider = provider }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class TileOverlay internal constructor(options: TileOverlayOptions, private val owner: MutableList<TileOverlay>) {
    val tileProvider = options.tileProvider
    val zIndex = options.zIndex

    fun remove() {
        owner.remove(this)
    }
}
