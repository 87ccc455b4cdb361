/*
 * Lets the user pick one point on a map and hands it back to the calling activity as a result.
 * onCreate asks for fine location permission and requests the map. onMapReady then places a marker
 * from the intent extras or shows a wide default view, wires the save button, and makes each map
 * tap replace the single marker. The map field is shared with onRequestPermissionsResult, so a
 * grant can turn on the my-location layer. The marker field holds the current pick that the save
 * button reads.
 */
package com.selvaza.sol.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.selvaza.sol.R
import com.selvaza.sol.utilities.setActionBar

class MapsActivity : AppCompatActivity(), OnMapReadyCallback
{
    // Map
    private var map: GoogleMap? = null

    // Marker
    private var marker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        // Setup action bar
        setActionBar(getString(R.string.title_map), true)

        // Check location permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request code 0 is never compared in onRequestPermissionsResult, so any result is
            // handled the same way. The map keeps loading while the dialog is open.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }

        // getMapAsync calls onMapReady later, so the map can be ready before or after the
        // permission answer. Both places therefore check the permission before enabling the
        // location layer.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap)
    {
        // Kept so that onRequestPermissionsResult can reach the map. It stays null until this
        // callback runs.
        map = googleMap

        // Get LatLng from intent if available
        val latitude: Double? = intent.extras?.getDouble("latitude")
        val longitude: Double? = intent.extras?.getDouble("longitude")

        // getDouble through extras?. is null only when the intent carries no extras at all. A
        // bundle without these keys yields 0.0 for each value. With a point, a marker is placed
        // there at zoom 16. Otherwise the camera jumps without animation to zoom 5, and there is
        // no marker until the user taps.
        if(latitude != null && longitude != null) {

            // Get LatLng
            val latLng = LatLng(latitude, longitude)

            // Add marker
            marker = googleMap.addMarker(MarkerOptions()
                .position(latLng)
            )

            // Move camera
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        }
        else {

            // Get initial LatLng
            val initialLatLng = LatLng(25.746982, 45.576807)

            // Move camera
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 5f))
        }

        // On save button click listener
        val saveLocationButton = findViewById<Button>(R.id.saveLocationButton)

        // The point is returned under the same "latitude" and "longitude" keys this screen reads,
        // so a caller can pass a saved result back in to show it.
        saveLocationButton.setOnClickListener {

            // A null marker means nothing was passed in or tapped. The toast asks for a location
            // and the activity stays open.
            if(marker != null) {

                val returnIntent = Intent()

                returnIntent.putExtra("latitude", marker!!.position.latitude)
                returnIntent.putExtra("longitude", marker!!.position.longitude)

                setResult(RESULT_OK, returnIntent)
                finish()
            }
            else {

                Toast.makeText(this, getString(R.string.error_select_location), Toast.LENGTH_LONG).show()
            }
        }

        // Check location permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Enable my location
            googleMap.isMyLocationEnabled = true
        }

        // Map click listener
        googleMap.setOnMapClickListener { latLng ->

            if(latLng != null) {

                // Remove last marker
                marker?.remove()

                // Add marker
                marker = googleMap.addMarker(MarkerOptions()
                    .position(latLng)
                )

                // Move camera
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults[0] is the fine-location answer, the only permission requested. map != null
        // covers an answer that arrives before onMapReady, in which case onMapReady's own check
        // enables the layer. The inner check also requires coarse location to be granted.
        if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && map != null) {

            // Check location permissions
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Enable my location
                map!!.isMyLocationEnabled = true
            }
        }
    }
}
