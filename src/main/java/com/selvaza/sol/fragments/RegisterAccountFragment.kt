/*
 * Collects a new customer's details, gets a location from MapsActivity, validates the form and
 * posts a RegistrationModel through HomeRepository on the IO dispatcher. The model is one field of
 * the fragment. The map result writes latitude and longitude into it whenever MapsActivity
 * returns, and each accepted press of the register button refills the text fields and business
 * type before sending. A failed check stops the press with a toast. A successful answer starts the
 * session with the returned token and finishes the host activity, and any other error code is
 * shown as a toast.
 */
package com.selvaza.sol.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.selvaza.sol.R
import com.selvaza.sol.activities.MapsActivity
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.RegistrationModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registration form. A new account starts the session and finishes the host activity, as login
 * does.
 */
class RegisterAccountFragment : Fragment() {
    /**
     * Set in onAttach. The casts below mean the host must be an AppCompatActivity.
     */
    lateinit var mContext: Context

    /**
     * onActivityResult matches this code, so only MapsActivity's answer sets the location.
     */
    private val locationRequestCode = 1

    /**
     * The location comes from the map; the other fields are read from the form on each press.
     */
    private val model = RegistrationModel()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_register), true)
        return inflater.inflate(R.layout.fragment_register_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Spinner>(R.id.businessTypeSpinner).adapter = ArrayAdapter(
            mContext,
            android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.business_types)
        )

        // The chosen point comes back through onActivityResult with locationRequestCode.
        view.findViewById<TextView>(R.id.mapField).setOnClickListener {
            startActivityForResult(Intent(requireActivity(), MapsActivity::class.java), locationRequestCode)
        }

        view.findViewById<Button>(R.id.registerButton).setOnClickListener {
            val inputErrorString = inputError()
            if (inputErrorString.isNotEmpty()) {
                Toast.makeText(mContext, inputErrorString, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Fields are copied only after validation passes, so the model holds the text of the
            // last accepted press.
            model.email = text(R.id.emailInput)
            model.name = text(R.id.representativeNameInput)
            model.businessName = text(R.id.businessNameInput)
            model.phoneNumber = text(R.id.phoneNumberInput)
            model.password = text(R.id.passwordInput)
            model.confirmPassword = text(R.id.confirmPasswordInput)
            model.addressName = text(R.id.addressNameInput)
            model.addressDetails = text(R.id.addressDetailsInput)
            // Entry 0 of business_types is the prompt, so a type's index is one less than its
            // position.
            model.customerType = view.findViewById<Spinner>(R.id.businessTypeSpinner).selectedItemPosition - 1

            // The request runs off the main thread. The result is handled on Main because the
            // toast and finish need it.
            CoroutineScope(Dispatchers.IO).launch {
                // With no connection no request is made. A local error response goes through the
                // same handling as a server error.
                val response = if (isInternetConnected()) HomeRepository().register(model)
                else ResponseModel(errorCode = ErrorCode.NoInternetConnection)

                withContext(Dispatchers.Main) {
                    if (response.errorCode == ErrorCode.NoError) {
                        // A NoError answer is taken to carry data, and the !! throws if it does
                        // not.
                        UserSession.startSession(response.data!!.token)
                        (mContext as AppCompatActivity).finish()
                    } else
                        Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as a cancelled pick or missing data, keeps the coordinates
        // already in the model.
        if (resultCode == Activity.RESULT_OK && requestCode == locationRequestCode && data != null) {
            // A missing extra reads as 0.0, which inputError treats as no location picked.
            model.latitude = data.getDoubleExtra("latitude", 0.0)
            model.longitude = data.getDoubleExtra("longitude", 0.0)
        }
    }

    /**
     * Reads through requireView, so it is only valid while the view exists, as in the click
     * handler.
     */
    private fun text(id: Int) = requireView().findViewById<EditText>(id).text.toString()

    /**
     * The first failing check wins; "" when all pass. Unpicked coordinates stay 0.0.
     */
    private fun inputError(): String {
        // The order is empty email, email format, blank name, blank business name, empty password,
        // then location. For example, "new" passes the first check and fails the pattern. Names of
        // only spaces fail through isBlank, while an empty password check uses isEmpty.
        return when {
            text(R.id.emailInput).isEmpty() -> getString(R.string.error_email_required)
            !Patterns.EMAIL_ADDRESS.matcher(text(R.id.emailInput)).matches() -> getString(R.string.error_invalid_email)
            text(R.id.representativeNameInput).isBlank() -> getString(R.string.error_representative_name)
            text(R.id.businessNameInput).isBlank() -> getString(R.string.error_business_name)
            text(R.id.passwordInput).isEmpty() -> getString(R.string.error_password_required)
            // Only both coordinates at 0.0 count as unpicked. A point with one zero coordinate
            // passes.
            model.latitude == 0.0 && model.longitude == 0.0 -> getString(R.string.error_select_location)
            else -> ""
        }
    }
}
