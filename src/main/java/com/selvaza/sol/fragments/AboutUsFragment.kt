/*
 * Shows the static About Us layout and sets the host activity's action bar title each time the
 * view is created.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.selvaza.sol.R
import com.selvaza.sol.utilities.setActionBar

class AboutUsFragment: Fragment() {

    private lateinit var mContext: Context

    /**
     * onAttach runs before onCreateView, so mContext is set before the cast below; the host must
     * be an AppCompatActivity or that cast throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_about_us), true)

        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }
}
