/*
 * Runs a password-change screen where the user enters the current and new password, and each field
 * has its own show/hide toggle. On submit, both fields are checked for emptiness, and the request
 * is built from their text. The request runs on an IO coroutine tied to the view lifecycle, or is
 * replaced by a local NoInternetConnection response when offline. The result is handled on the
 * main thread: success shows a popup and leaves the screen, and any other error code shows a long
 * toast.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.selvaza.sol.R
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.ChangePasswordModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.setGravityForRTL
import com.selvaza.sol.utilities.showSuccessfulOperationPopup
import kotlinx.android.synthetic.main.fragment_change_password.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordFragment : Fragment() {

    /**
     * Set in onAttach and then used as the host activity and as the context for toasts and popups;
     * being lateinit, reading it before attach throws.
     */
    internal lateinit var mContext: Context
    /**
     * False means the field is masked, and each toggle click flips it; the two flags are
     * independent, and both start masked.
     */
    private var currentPasswordShown: Boolean = false
    private var newPasswordShown: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.change_password), true)
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Done in onStart rather than onCreateView because the synthetic view accessors need the
        // inflated view, so gravity and listeners are set again on every start.
        currentPasswordInput.setGravityForRTL()
        newPasswordInput.setGravityForRTL()

        submitButton.setOnClickListener {
            // The request starts only when validation returns an empty string, meaning both fields
            // are non-empty. Otherwise its message shows.
            val validationError = passwordValidation()
            if (validationError.isEmpty()) {
                // Read here, while the screen is sure to be there.
                val requestModel = ChangePasswordModel(
                    currentPasswordInput.text.toString(),
                    newPasswordInput.text.toString(),
                )
                // Scoped to the view lifecycle, so leaving the screen cancels the request and the
                // UI code below never runs against a destroyed view.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val response = if (!isInternetConnected()) {
                        // A locally built failed response lets the offline case reuse the same
                        // error-toast branch as a server error.
                        ResponseModel<Unit>(ErrorCode.NoInternetConnection)
                    } else {
                        HomeRepository().changePassword(requestModel)
                    }

                    // Toasts, popups and fragment transactions must run on the main thread, so
                    // only the work above stays on IO.
                    withContext(Dispatchers.Main) {
                        if (response.errorCode == ErrorCode.NoError) {
                            showSuccessfulOperationPopup(mContext, resources.getString(R.string.password_changed_successfully))
                            // Removes this screen once the success popup is shown, returning to
                            // the previous back stack entry.
                            parentFragmentManager.popBackStack()
                        } else {
                            Toast.makeText(
                                mContext,
                                mContext.getErrorString(response.errorCode),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } else
                Toast.makeText(mContext, validationError, Toast.LENGTH_LONG).show()
        }

        showCurrentPassword.setOnClickListener {
            currentPasswordShown = !currentPasswordShown

            // For example, the first click flips false to true, so the field shows plain text with
            // START gravity; a second click restores the password variation and the default RTL
            // gravity.
            if (currentPasswordShown) {
                currentPasswordInput.setGravityForRTL(Gravity.START)
                currentPasswordInput.inputType = InputType.TYPE_CLASS_TEXT
                showCurrentPassword.setImageResource(R.drawable.icon_password_show)
            } else {
                currentPasswordInput.setGravityForRTL()
                currentPasswordInput.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                showCurrentPassword.setImageResource(R.drawable.icon_password_hide)
            }
        }

        // Same toggle as above, but for the new-password field with its own flag.
        showNewPassword.setOnClickListener {
            newPasswordShown = !newPasswordShown

            if (newPasswordShown) {
                newPasswordInput.setGravityForRTL(Gravity.START)
                newPasswordInput.inputType = InputType.TYPE_CLASS_TEXT
                showNewPassword.setImageResource(R.drawable.icon_password_show)
            } else {
                newPasswordInput.setGravityForRTL()
                newPasswordInput.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                showNewPassword.setImageResource(R.drawable.icon_password_hide)
            }
        }
    }

    // Returns the validation error message, or an empty string when the input is valid.
    private fun passwordValidation(): String {
        // Only a zero-length field fails, and both checks return the same message.
        if (currentPasswordInput.text.isEmpty())
            return getString(R.string.error_password_required)

        if (newPasswordInput.text.isEmpty())
            return getString(R.string.error_password_required)

        return ""
    }
}
