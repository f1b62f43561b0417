// Part of the stand-in for Google Maps (com.google.android.gms.maps): a camera move, applied at once.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val applyTo: (CameraPosition) -> CameraPosition)
