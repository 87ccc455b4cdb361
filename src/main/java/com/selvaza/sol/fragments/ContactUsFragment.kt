/*
 * Shows a contact form whose send button builds a ContactUsModel from four text fields, submits it
 * through HomeRepository on an IO coroutine, then reports the result on the main thread. onStart
 * first adjusts the form for a logged-in user and then wires the button. On success a popup
 * appears and the fragment is popped; on any other error code a toast shows the matching message.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.selvaza.sol.R
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.ContactUsModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showSuccessfulOperationPopup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactUsFragment : Fragment() {
    /**
     * Set in onAttach, which runs before onCreateView and onStart, so every later use finds it
     * assigned.
     */
    lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * The host must be an AppCompatActivity, or the cast throws before the layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.contact_us_title), true)
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onStart() {
        super.onStart()
        // A logged-in user sees no name or email field, and the title field gets a fixed top
        // margin instead.
        if (UserSession.isLoggedIn) {
            requireView().findViewById<EditText>(R.id.nameInput).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.emailInput).visibility = View.GONE
            val titleParams = requireView().findViewById<EditText>(R.id.titleInput).layoutParams as ViewGroup.MarginLayoutParams
            // The dp value is scaled by screen density, e.g. 120 dp becomes 240 px at density 2.0;
            // re-running onStart sets the same margin again.
            titleParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, resources.displayMetrics).toInt()
            requireView().findViewById<EditText>(R.id.titleInput).layoutParams = titleParams
        }

        // Setting the listener on every onStart replaces the previous one, so coming back to the
        // screen adds no second handler.
        requireView().findViewById<Button>(R.id.sendButton).setOnClickListener {
            // Hidden name and email fields are still read and sent with whatever text they hold.
            // They are read here, while the screen is sure to be there.
            val model = ContactUsModel(requireView().findViewById<EditText>(R.id.nameInput).text.toString(),
                requireView().findViewById<EditText>(R.id.emailInput).text.toString(),
                requireView().findViewById<EditText>(R.id.titleInput).text.toString(),
                requireView().findViewById<EditText>(R.id.messageInput).text.toString(),
            )
            // The scope belongs to the view's lifecycle, so the job is cancelled when the view is
            // destroyed and the UI block below is skipped.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // Offline, no request is made; a failure is shown and the form stays open.
                val response = if (!isInternetConnected()) ResponseModel<Unit>(ErrorCode.NoInternetConnection)
                else HomeRepository().contactUs(model)
                withContext(Dispatchers.Main) {
                    if (response.errorCode == ErrorCode.NoError) {
                        showSuccessfulOperationPopup(mContext, getString(R.string.successful_operation))
                        parentFragmentManager.popBackStack()
                    } else
                        Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
