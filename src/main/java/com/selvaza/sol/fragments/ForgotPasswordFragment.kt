/*
 * Shows a password-reset form that sends the typed email through HomeRepository on an IO coroutine
 * and reports the outcome on the main thread. onAttach stores the context used for the action bar
 * and toasts, and onStart wires the button. A blank field is rejected locally. Success shows a
 * toast and pops the fragment, while an error keeps the form open.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.selvaza.sol.R
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ForgotPasswordFragment : Fragment() {
    /**
     * Assigned in onAttach, before any view callback that reads it.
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
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_forgot_password), true)
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Re-set on each onStart, replacing the previous listener rather than stacking another.
        requireView().findViewById<Button>(R.id.forgotPasswordButton).setOnClickListener {
            // Only a completely empty field is rejected, so text made of spaces still goes to the
            // server.
            if (requireView().findViewById<EditText>(R.id.emailInput).text.isNotEmpty()) {
                // Read here, while the screen is sure to be there.
                val email = requireView().findViewById<EditText>(R.id.emailInput).text.toString()
                // Cancelled together with the view, so results arriving after the screen is gone
                // are not shown.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    val result = if (!isInternetConnected()) {
                        ResponseModel<Unit>(ErrorCode.NoInternetConnection)
                    } else {
                        HomeRepository().forgotPassword(email)
                    }

                    withContext(Dispatchers.Main) {
                        if (result.errorCode == ErrorCode.NoError) {
                            Toast.makeText(mContext, getString(R.string.successful_operation), Toast.LENGTH_LONG).show()
                            // Only runs after a successful request, returning to the previous
                            // screen.
                            parentFragmentManager.popBackStack()
                        } else {
                            Toast.makeText(mContext, mContext.getErrorString(result.errorCode), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else {
                // No request is made here, and the form stays open for the user to type an email.
                Toast.makeText(mContext, getString(R.string.error_email_required), Toast.LENGTH_LONG).show()
            }
        }
    }
}
