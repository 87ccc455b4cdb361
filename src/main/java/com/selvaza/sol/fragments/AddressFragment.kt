/*
 * Shows a form that creates a new address, or edits a given one, and sends it to the address
 * repository on save. The shared AddressModel holds the data to send. onResume seeds its ID and
 * coordinates from the given address, the map screen's result overwrites the coordinates, and the
 * save click copies in the typed name and details. Success pops the fragment; a missing connection
 * shows the no-connection popup, and other errors show a toast.
 */
package com.selvaza.sol.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.selvaza.sol.R
import com.selvaza.sol.activities.MapsActivity
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.AddressModel
import com.selvaza.sol.models.response.Address
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.AddressRepository
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddressFragment() : Fragment() {

    /**
     * A null address means create mode. Only the secondary constructor sets it, so the no-argument
     * constructor opens an empty form.
     */
    private var address: Address? by argument()

    constructor(address: Address?) : this() {
        this.address = address
    }

    /**
     * Set in onAttach. onCreateView casts it to AppCompatActivity, so the host must be one.
     */
    lateinit var mContext: Context

    /**
     * onActivityResult matches this request code to pick out the map screen's reply.
     */
    private val locationRequestCode = 1

    /**
     * Becomes true once the map returns coordinates, so later onResume calls keep them instead of
     * restoring the address's stored ones.
     */
    private var isLocationUpdated = false

    // flag to define if the currently displayed fragment is suppose to create
    // an address or update an existing address
    val isCreate get() = address == null

    /**
     * Request body shared by onResume, onActivityResult and the save click; it lives as long as
     * this fragment instance.
     */
    val model = AddressModel()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (isCreate)
            (mContext as AppCompatActivity).setActionBar(getString(R.string.create_new_address), true)
        else
            (mContext as AppCompatActivity).setActionBar(getString(R.string.update_address), true)

        return inflater.inflate(R.layout.fragment_address, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from the map. onActivityResult runs before
        // this, which is why the isLocationUpdated check is needed.
        address?.let {
            model.ID = it.id
            if (!isLocationUpdated) {
                model.Latitude = it.latitude
                model.Longitude = it.longitude
            }

            // Filled only while the name is still empty, so what the user typed stays when this
            // runs again, as after a return from the map.
            if (requireView().findViewById<EditText>(R.id.addressNameInput).text.isEmpty()) {
                requireView().findViewById<EditText>(R.id.addressNameInput).setText(it.name)

                requireView().findViewById<EditText>(R.id.addressDetailsInput).setText(it.details)
            }
        }

        requireView().findViewById<TextView>(R.id.mapField).setOnClickListener {
            val intent = Intent(requireActivity(), MapsActivity::class.java)
            // The map opens at the stored address's coordinates; in create mode no extras are
            // sent.
            address?.let { addr ->
                intent.putExtra("latitude", addr.latitude)
                intent.putExtra("longitude", addr.longitude)
            }
            startActivityForResult(intent, locationRequestCode)
        }

        requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
            model.Name = requireView().findViewById<EditText>(R.id.addressNameInput).text.toString()
            model.Details = requireView().findViewById<EditText>(R.id.addressDetailsInput).text.toString()

            // Bound to the view lifecycle, so leaving the screen during the request cancels it
            // before the Main block touches a destroyed view.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // With no connection, no request is made. A locally built NoInternetConnection
                // response goes through the same handling below.
                val response = if (!isInternetConnected())
                    ResponseModel<Address>(ErrorCode.NoInternetConnection)
                else
                    if (isCreate)
                        AddressRepository().createAddress(model)
                    else
                        AddressRepository().updateAddress(model)

                withContext(Dispatchers.Main) {
                    when (response.errorCode) {
                        ErrorCode.NoError -> {
                            // Returns to the previous back-stack entry.
                            parentFragmentManager.popBackStack()
                        }
                        ErrorCode.NoInternetConnection -> {
                            showNoConnectionPopup(mContext, this@AddressFragment)
                        }
                        else -> {
                            Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // All three checks must hold. A cancelled map screen leaves the model's coordinates
        // unchanged, and missing extras read as 0.0.
        if (resultCode == Activity.RESULT_OK && requestCode == locationRequestCode && data != null) {
            isLocationUpdated = true
            model.Latitude = data.getDoubleExtra("latitude", 0.0)
            model.Longitude = data.getDoubleExtra("longitude", 0.0)
        }
    }
}
