/*
 * Runs the login screen: a tap on the login button checks the email and password on the device,
 * then a background coroutine either calls HomeRepository().login or builds a no-connection
 * response. Back on the main thread, success stores the returned token with UserSession and closes
 * the host activity, and any failure shows the mapped error text in a toast. The fragment also
 * toggles password visibility and opens the register and forgot-password fragments. onAttach sets
 * mContext before onCreateView and the listeners use it, and onStart wires the listeners again
 * each time the fragment starts.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.selvaza.sol.R
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.LoginModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.setGravityForRTL
import com.selvaza.sol.utilities.startFragment
import kotlinx.android.synthetic.main.fragment_login.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginFragment : Fragment() {
    /**
     * Set in onAttach and cast to AppCompatActivity in onCreateView and the login handler, so the
     * host has to be an AppCompatActivity.
     */
    lateinit var mContext: Context
    /**
     * Starts false, so the first tap on showPassword takes the reveal branch.
     */
    private var passwordShown: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_login), true)
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Default gravity at start; the toggle below switches between this and START.
        passwordInput.setGravityForRTL()
        loginButton.setOnClickListener {
            // An empty result means every check passed. Otherwise its message shows and nothing is
            // sent.
            val validationError = loginValidation()
            if (validationError.isEmpty()) {
                // Read here, while the screen is sure to be there.
                val model = LoginModel(
                    emailInput.text.toString(),
                    passwordInput.text.toString()
                )
                // The connectivity check and login call run on the IO dispatcher, and the result
                // moves to Main because Toast and finish touch the UI.
                CoroutineScope(Dispatchers.IO).launch {
                    val response = if (isInternetConnected()) {
                        HomeRepository().login(
                            model
                        )
                    } else {
                        // Builds a failed response locally, so the Main block handles a missing
                        // connection the same way as a server error.
                        ResponseModel(errorCode = ErrorCode.NoInternetConnection)
                    }

                    withContext(Dispatchers.Main) {
                        if (response.errorCode == ErrorCode.NoError) {
                            // On NoError, data is expected to be present, since `!!` throws if it
                            // is null.
                            UserSession.startSession(response.data!!.token)
                            (mContext as AppCompatActivity).finish()
                        } else
                            Toast.makeText(
                                mContext,
                                mContext.getErrorString(response.errorCode),
                                Toast.LENGTH_LONG
                            )
                                .show()
                    }
                }
            } else
                Toast.makeText(mContext, validationError, Toast.LENGTH_LONG).show()
        }

        showPassword.setOnClickListener {
            passwordShown = !passwordShown

            // Revealed text is plain text with START gravity. Hidden text adds the password
            // variation, so the type is 1 + 128 = 129, and it gets the default RTL gravity back.
            if (passwordShown) {
                passwordInput.setGravityForRTL(Gravity.START)
                passwordInput.inputType = InputType.TYPE_CLASS_TEXT
                showPassword.setImageResource(R.drawable.icon_password_show)
            } else {
                passwordInput.setGravityForRTL()
                passwordInput.inputType =
                    InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
                showPassword.setImageResource(R.drawable.icon_password_hide)
            }
        }

        registerLink.setOnClickListener {
            startFragment(RegisterAccountFragment())
        }

        forgotPasswordLink.setOnClickListener {
            startFragment(ForgotPasswordFragment())
        }
    }

    /**
     * Checks run in order and the first failure wins: "" gives email-required, "abc" gives
     * invalid-email, and a valid email with an empty password gives password-required. The method
     * returns "" only when all three pass.
     */
    private fun loginValidation(): String {
        return when {
            emailInput.text.isEmpty() -> getString(R.string.error_email_required)
            Patterns.EMAIL_ADDRESS.matcher(emailInput.text.toString())
                .matches() == false -> getString(R.string.error_invalid_email)
            passwordInput.text.isEmpty() -> getString(R.string.error_password_required)
            else -> ""
        }
    }
}
