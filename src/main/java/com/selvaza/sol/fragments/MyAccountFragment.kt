/*
 * Shows the signed-in user's account details. On every start it checks the session: a signed-out
 * user is sent to login once, and is popped off the back stack if they come back still signed out.
 * Otherwise it wires the change-password card and fetches the profile on an IO coroutine, or
 * short-circuits to a no-connection result when offline. It then switches to the main thread to
 * fill the text views and enable the update card, or shows a popup or toast on error. The job is
 * held in profileJob, cancelled in onStop and relaunched on the next onStart.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.selvaza.sol.R
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.UpdateUserModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.redirectToLogin
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import com.selvaza.sol.utilities.startFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyAccountFragment : Fragment() {

    /**
     * Set in onAttach and later cast to AppCompatActivity in onCreateView, so the host activity
     * must be one.
     */
    private lateinit var mContext: Context
    private var profileJob: Job? = null
    /**
     * Set true just before redirecting to login. On the next onStart, a user who is still signed
     * out is popped off the back stack instead of being redirected again, which avoids an endless
     * login loop.
     */
    private var goBackToHome: Boolean = false
    /**
     * Filled only on a NoError response. It is read by the update card's click handler, which is
     * registered only after this assignment.
     */
    private lateinit var profileInfo: UpdateUserModel


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.my_account_title), true);
        return inflater.inflate(R.layout.fragment_my_account, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Came back from the login screen without signing in: leave this screen.
        if (!UserSession.isLoggedIn && goBackToHome) {
            parentFragmentManager.popBackStack()
            return
        }

        if (!UserSession.isLoggedIn) {
            goBackToHome = true
            redirectToLogin()
            return
        }

        view?.findViewById<CardView>(R.id.changePasswordCard)!!.setOnClickListener {
            startFragment(ChangePasswordFragment())
        }

        // Launched in a standalone scope rather than a lifecycle-bound one, so onStop cancels it
        // explicitly through profileJob.
        profileJob = CoroutineScope(Dispatchers.IO).launch {

            val response: ResponseModel<UpdateUserModel> =
                if (!isInternetConnected())
                    // When offline, the network call is skipped and the same NoInternetConnection
                    // branch below handles it.
                    ResponseModel(ErrorCode.NoInternetConnection)
                else
                    HomeRepository().profileInformation()

            // The view updates and toasts below must run on the main thread.
            withContext(Dispatchers.Main) {
                when (response.errorCode) {

                    ErrorCode.NoInternetConnection -> {
                        showNoConnectionPopup(mContext, this@MyAccountFragment)
                    }

                    ErrorCode.NoError -> {
                        profileInfo = response.data!!
                        view?.findViewById<TextView>(R.id.storeCreditAmount)!!.text =
                            getString(R.string.number_2dp, profileInfo.storeCredit)
                        view?.findViewById<TextView>(R.id.businessName)!!.text =
                            profileInfo.businessName
                        view?.findViewById<TextView>(R.id.businessType)!!.text =
                            resources.getStringArray(R.array.business_types)[profileInfo.customerTypeIndex + 1]
                        view?.findViewById<TextView>(R.id.representativeName)!!.text =
                            profileInfo.name
                        view?.findViewById<TextView>(R.id.phoneNumber)!!.text =
                            profileInfo.phoneNumber
                        view?.findViewById<TextView>(R.id.email)!!.text = profileInfo.email

                        // Registered only once the profile has loaded, so tapping the card earlier
                        // does nothing.
                        view?.findViewById<CardView>(R.id.updateAccountCard)!!.setOnClickListener {
                            startFragment(UpdateAccountFragment(profileInfo))
                        }
                    }

                    else -> {
                        // Any other error code is turned into a user-facing message by
                        // getErrorString.
                        Toast.makeText(
                            mContext,
                            mContext.getErrorString(response.errorCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the launch in onStart, so each return to this screen fetches the profile
        // again.
        profileJob?.cancel()
    }
}
