// Stand-in for Google Maps (play-services-maps needs Google Play services on the device, which
// this host lacks): the members MapsActivity uses.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
