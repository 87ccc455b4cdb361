package com.selvaza.sol.utilities

import android.content.Intent

import androidx.fragment.app.Fragment

import com.selvaza.sol.R
import com.selvaza.sol.activities.LoginActivity

/**
 * Detach then attach rebuilds the fragment's view. commitNow runs each step synchronously, so the
 * attach always follows a finished detach.
 */
fun Fragment.reload(){
    this.parentFragmentManager.beginTransaction().detach(this).commitNow()
    this.parentFragmentManager.beginTransaction().attach(this).commitNow()
}

fun Fragment.redirectToLogin(){
    this.activity?.startActivity(
        Intent(this.activity, LoginActivity::class.java)
    )
}

fun Fragment.startFragment(fragment: Fragment) {
    val fragmentManager = parentFragmentManager

    val fragmentTransaction = fragmentManager.beginTransaction()

    fragmentTransaction.replace(R.id.fragment, fragment)
    // Back navigation returns to whatever fragment was replaced.
    fragmentTransaction.addToBackStack(null)
    fragmentTransaction.commit()
}
