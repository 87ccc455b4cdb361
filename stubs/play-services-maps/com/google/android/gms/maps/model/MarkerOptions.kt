// Stand-in for Google Maps' marker options (see OnMapReadyCallback).
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
}
