/*
 * Shows popups anchored to the bottom of the screen over a dimmed activity window. Each popup
 * inflates its layout at full screen width and a fraction of the screen height, dims the window's
 * root view through its overlay, and clears that dim when its button closes it. The context has to
 * be an AppCompatActivity so the root view can be reached. applyDim and clearDim work as a pair on
 * that root overlay.
 */
package com.selvaza.sol.utilities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.selvaza.sol.R

fun showSuccessfulOperationPopup(context: Context, message: String) {

    val displayMetrics = context.resources.displayMetrics
    val mPopupView = View.inflate(context, R.layout.popup_operation_success, null)
    // Height is a share of the screen, e.g. 2000 px at 0.6 gives 1200 px.
    val mPopupWindow = PopupWindow(
        mPopupView,
        displayMetrics.widthPixels,
        (displayMetrics.heightPixels * 0.6).toInt()
    )

    val dismissButton = mPopupView.findViewById<Button>(R.id.dismissButton)
    mPopupView.findViewById<TextView>(R.id.message).text = message

    //if context is derived from AppCompatActivity then decorView.rootView is parent
    //change its implementation according to need
    ((context as AppCompatActivity).window.decorView.rootView as ViewGroup).let { parent ->
        dismissButton.setOnClickListener {
            clearDim(parent)
            mPopupWindow.dismiss()
        }
        // The dim bounds use the root's size at this moment, and the dim is added before the popup
        // is shown.
        applyDim(parent, 0.5f)
    }

    mPopupWindow.showAtLocation(
        mPopupView,
        Gravity.BOTTOM,
        0,
        0
    )
}

fun showNoConnectionPopup(context: Context, fragment: Fragment) {
    // Any exception, including a context that is not an AppCompatActivity, is swallowed, and then
    // no popup appears.
    try {
        val displayMetrics = context.resources.displayMetrics
        val mPopupView = View.inflate(context, R.layout.popup_no_internet, null)
        val mPopupWindow = PopupWindow(
            mPopupView,
            displayMetrics.widthPixels,
            (displayMetrics.heightPixels * 0.7).toInt()
        )

        val dismissButton = mPopupView.findViewById<Button>(R.id.dismissButton)

        //if context is derived from AppCompatActivity then decorView.rootView is parent
        //change its implementation according to need
        ((context as AppCompatActivity).window.decorView.rootView as ViewGroup).let { parent ->
            dismissButton.setOnClickListener {
                // The button closes the popup only once the lookup succeeds; otherwise the popup
                // stays. The check blocks this click until the lookup ends, and afterwards the
                // fragment is detached and attached again.
                if (isInternetConnected()) {
                    clearDim(parent)
                    mPopupWindow.dismiss()
                    fragment.reload()
                }
            }
            applyDim(parent, 0.5f)
        }

        mPopupWindow.showAtLocation(
            mPopupView,
            Gravity.BOTTOM,
            0,
            0
        )
    } catch (_: Exception) {
    }
}

fun applyDim(parent: ViewGroup, dimAmount: Float) {
    val dim = ColorDrawable(Color.BLACK)
    dim.setBounds(0, 0, parent.width, parent.height)
    // Scales the 0 to 1 amount to an alpha from 0 to 255, e.g. 0.5 gives 127.
    dim.alpha = (255 * dimAmount).toInt()
    parent.overlay.add(dim)
}

fun clearDim(parent: ViewGroup) {
    // Removes every drawable on the root overlay, not only the dim added by applyDim.
    parent.overlay.clear()
}
