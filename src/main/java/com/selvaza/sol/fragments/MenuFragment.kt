/*
 * Drives the menu screen: it hides sign-out when no session exists, and each card either opens
 * another fragment through startFragment, applies a language change and restarts HomeActivity,
 * opens the terms page in an outside viewer, or signs out. Sign-out deletes the session, clears
 * the cart table on the IO dispatcher and starts LoginActivity without waiting for the clear to
 * finish.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.activities.LoginActivity
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.startFragment
import kotlinx.android.synthetic.main.fragment_menu.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MenuFragment : Fragment() {
    /**
     * Set in onAttach and used for intents, the language change and the cart DAO lookup.
     */
    lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_menu), false)
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Only ever set to GONE here, so when logged in the layout's own visibility applies.
        if (!UserSession.isLoggedIn) {
            signOutCard.visibility = View.GONE
        }

        changeLanguageCard.setOnClickListener {
            // After the change, a new HomeActivity starts and the current activity finishes, so
            // the menu comes back from a fresh activity.
            UserSession.changeLanguage(getString(R.string.change_language), mContext)
            mContext.startActivity(
                Intent(
                    mContext,
                    HomeActivity::class.java
                )
            )
            (mContext as AppCompatActivity).finish()
        }

        accountCard.setOnClickListener {
            startFragment(MyAccountFragment())
        }

        branchesCard.setOnClickListener {
            startFragment(AddressesFragment())
        }

        contactUsCard.setOnClickListener {
            startFragment(ContactUsFragment())
        }

        aboutUsCard.setOnClickListener {
            startFragment(AboutUsFragment())
        }

        termsCard.setOnClickListener {
            // Puts UserSession.language in the query so the terms page follows the app's current
            // language.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://shop.example/Home/ChangeLanguage?language=" + UserSession.language + "&returnUrl=%2FHome%2FTerms")
                )
            )
        }

        signOutCard.setOnClickListener {
            UserSession.deleteSession()
            // Runs apart from the navigation below, so LoginActivity may open before the cart is
            // cleared.
            CoroutineScope(Dispatchers.IO).launch {
                RoomSingleton.getCartItemDAO(mContext).clear()
            }
            // If the fragment is no longer attached, activity is null and no screen is started.
            activity?.startActivity(Intent(mContext, LoginActivity::class.java))
        }
    }
}
