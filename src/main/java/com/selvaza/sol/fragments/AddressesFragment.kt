/*
 * Lists the logged-in user's addresses and offers a button to add one. Each onStart first checks
 * the session: a logged-out user is sent to login once, and if they are still logged out on the
 * next start, the fragment pops itself. When the user is logged in, onStart wires the add button
 * and starts a background fetch whose result fills the RecyclerView on the main thread. onStop
 * cancels that fetch.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvaza.sol.R
import com.selvaza.sol.adapters.AddressAdapter
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.response.Address
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.AddressRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.redirectToLogin
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.fragment.app.Fragment

class AddressesFragment : Fragment() {

    lateinit var mContext: Context

    /**
     * Runs in a scope not tied to this fragment's lifecycle, so onStop cancels it by hand to keep
     * the result from reaching a stopped view.
     */
    private var addressesJob: Job? = null

    // set once the user was sent to login, so coming back still logged out leaves this screen
    private var goBackToHome = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_addresses), true)

        return inflater.inflate(R.layout.fragment_addresses, container, false)
    }

    override fun onStart() {
        super.onStart()

        if (!UserSession.isLoggedIn) {
            if (goBackToHome) {
                parentFragmentManager.popBackStack()
                return
            }
            else {
                // The flag is set before redirecting, because returning from login triggers
                // onStart again.
                goBackToHome = true
                redirectToLogin()
                return
            }
        }

        // The no-argument AddressFragment opens in create mode. Adding it to the back stack lets
        // its popBackStack after saving return here, where onStart reloads the list.
        requireView().findViewById<Button>(R.id.addAddress).setOnClickListener {
            val fragmentTransaction = parentFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment, AddressFragment())
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        // Runs on every start, so the list is fetched again after returning from the add or edit
        // screen.
        addressesJob = CoroutineScope(Dispatchers.IO).launch {
            val result = if (!isInternetConnected())
                ResponseModel<ArrayList<Address>>(ErrorCode.NoInternetConnection)
            else
                AddressRepository().addresses()

            withContext(Dispatchers.Main) {
                when (result.errorCode) {
                    ErrorCode.NoError -> {
                        // A NoError result is expected to carry data. The adapter and a vertical
                        // layout manager are set anew on each load.
                        requireView().findViewById<RecyclerView>(R.id.addressList).adapter = AddressAdapter(result.data!!, mContext)
                        requireView().findViewById<RecyclerView>(R.id.addressList).layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
                    }
                    ErrorCode.NoInternetConnection -> {
                        showNoConnectionPopup(mContext, this@AddressesFragment)
                    }
                    else -> {
                        // Shows the server message directly, unlike the address form, which maps
                        // the error code to a string.
                        Toast.makeText(mContext, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        addressesJob?.cancel()
    }
}
