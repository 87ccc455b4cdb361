/*
 * Shows the empty-cart screen with a button that opens HomeActivity. The context saved in onAttach
 * is used for the action bar cast and to start the activity.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.utilities.setActionBar

class EmptyCartFragment : Fragment() {
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * The host must be an AppCompatActivity, or the cast throws.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_cart), true)
        return inflater.inflate(R.layout.fragment_cart_empty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.startShopping).setOnClickListener {
            // A plain intent with no flags, so the current activity stays on the stack beneath the
            // new HomeActivity.
            mContext.startActivity(Intent(mContext, HomeActivity::class.java))
        }
    }
}
