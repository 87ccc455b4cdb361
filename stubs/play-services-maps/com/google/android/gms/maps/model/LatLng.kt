// Stand-in for Google Maps' position (see OnMapReadyCallback).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
