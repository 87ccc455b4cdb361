// Stand-in for Google Maps' map fragment (see OnMapReadyCallback): a plain view that hands its map
// to getMapAsync at once; a tap on it is a click on the map at the position under the finger, the
// view's centre being the camera's target.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import kotlin.math.pow

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply {
            setBackgroundColor(Color.rgb(170, 210, 240))
            setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Degrees a pixel at the camera's zoom, as on a 256-pixel world tile.
                    val degrees = 360.0 / (256 * 2.0.pow(map.camera.zoom.toDouble()))
                    map.click(LatLng(
                        map.camera.target.latitude - (event.y - view.height / 2) * degrees,
                        map.camera.target.longitude + (event.x - view.width / 2) * degrees
                    ))
                    view.performClick()
                }
                true
            }
        }
}
