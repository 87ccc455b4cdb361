/*
 * Applies the gravity with vertical centring, but only in right-to-left mode.
 */
package com.selvaza.sol.utilities

import android.view.Gravity
import android.widget.EditText
import com.selvaza.sol.session.UserSession

fun EditText.setGravityForRTL(gravity: Int = Gravity.END) {
    if (UserSession.isRTL)
        this.gravity = gravity or Gravity.CENTER_VERTICAL
}
