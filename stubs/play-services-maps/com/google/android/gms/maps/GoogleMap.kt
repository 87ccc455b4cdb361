// Stand-in for Google Maps' map (see OnMapReadyCallback): it keeps the camera and hands taps on
// SupportMapFragment's view to the map-click listener. It draws no tiles and no markers.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    var isMyLocationEnabled = false
    internal var camera = CameraUpdate(LatLng(0.0, 0.0), 0f)
        private set
    private var clickListener: OnMapClickListener? = null

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun addMarker(options: MarkerOptions) = Marker(options.position)

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    internal fun click(latLng: LatLng) = clickListener?.onMapClick(latLng)
}
