// Stand-in for Google Maps' marker (see OnMapReadyCallback): it keeps its position. The stand-in
// map draws no markers, so removing one has nothing to take away.
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng) {
    fun remove() {}
}
