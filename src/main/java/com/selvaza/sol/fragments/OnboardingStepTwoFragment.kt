/*
 * Shows the second onboarding page. Its skip link marks onboarding as hidden in the session, opens
 * HomeActivity, and finishes the hosting activity so going back does not return to onboarding. The
 * listener is set in onResume, once the view exists.
 */
package com.selvaza.sol.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.session.UserSession

class OnboardingStepTwoFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_step_2, container, false)
    }

    override fun onResume() {
        super.onResume()

        view?.findViewById<TextView>(R.id.skipLink)!!.setOnClickListener { startHomeActivity()  }
    }

    private fun startHomeActivity(){
        UserSession.hideOnboarding()
        startActivity(Intent(activity, HomeActivity::class.java))
        // Finishing the hosting activity takes it off the back stack; if the fragment is detached,
        // activity is null and this step does nothing.
        activity?.finish()
    }
}
