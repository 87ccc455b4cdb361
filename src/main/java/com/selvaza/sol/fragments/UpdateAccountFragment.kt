/*
 * Shows an account-update form prefilled from an UpdateUserModel, checks the input and sends the
 * changes to the server. onStart fills the fields and attaches the submit handler. When the checks
 * in inputError pass, the handler copies the fields into the model and sends it through
 * HomeRepository on an IO coroutine. It then returns to the main thread to show a success popup
 * and leave the screen, or an error toast.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.util.Patterns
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
import com.selvaza.sol.models.request.UpdateUserModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.setGravityForRTL
import com.selvaza.sol.utilities.showSuccessfulOperationPopup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateAccountFragment(): Fragment() {
    /**
     * The empty constructor lets the framework recreate the fragment; the second constructor sets
     * the model through the argument delegate.
     */
    var model:UpdateUserModel by argument()
    constructor(model:UpdateUserModel) : this() {
        this.model = model
    }
    lateinit var mContext:Context
    /**
     * Keeps the host context for the action bar, toasts and popup, so it is set before
     * onCreateView runs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.update_account), true)
        return inflater.inflate(R.layout.fragment_update_account, container, false)
    }
    override fun onStart() {
        super.onStart()
        requireView().findViewById<EditText>(R.id.phoneNumberInput).setGravityForRTL()
        // This runs on every start, so returning to the screen refills the fields from the model.
        requireView().findViewById<EditText>(R.id.businessNameInput).setText(model.businessName)
        requireView().findViewById<EditText>(R.id.representativeNameInput).setText(model.name)
        requireView().findViewById<EditText>(R.id.phoneNumberInput).setText(model.phoneNumber)
        requireView().findViewById<EditText>(R.id.emailInput).setText(model.email)

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            val inputErrorString=inputError()
            if(inputErrorString.isEmpty()) {
                // The model changes before the request is sent, so after a failed update it keeps
                // the edited values and a restart shows them.
                model.email=requireView().findViewById<EditText>(R.id.emailInput).text.toString()
                model.businessName=requireView().findViewById<EditText>(R.id.businessNameInput).text.toString()
                model.name=requireView().findViewById<EditText>(R.id.representativeNameInput).text.toString()
                model.phoneNumber=requireView().findViewById<EditText>(R.id.phoneNumberInput).text.toString()
                // Off while the update is sent, so a second tap sends no second update
                it.isEnabled=false
                // Send the update off the main thread, then report the result on the main thread
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    // With no connection a ResponseModel carrying NoInternetConnection is built
                    // instead of calling the repository, so both failures share the error branch
                    // below.
                    val result = if(!isInternetConnected()){ResponseModel(ErrorCode.NoInternetConnection)} else {HomeRepository().updateUser(model)}
                    withContext(Dispatchers.Main) {
                        if (result.errorCode==ErrorCode.NoError) {
                            showSuccessfulOperationPopup(mContext, resources.getString(R.string.account_updated_successfully))
                            // Removes this fragment only after a successful update.
                            parentFragmentManager.popBackStack()
                        } else {
                            // Turns the button back on so the user can retry.
                            it.isEnabled=true
                            Toast.makeText(mContext,mContext.getErrorString(result.errorCode),Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            else
                Toast.makeText(mContext,inputErrorString,Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs the checks in order: email, then representative name, then business name, and returns
     * the message for the first one that fails. An empty string means all checks passed. For
     * example, a valid email with a blank representative name and a blank business name returns
     * only error_representative_name. The phone number is not checked.
     */
    private fun inputError():String{
        if (!Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.emailInput).text.toString()).matches())
            return getString(R.string.error_invalid_email)
        else if(requireView().findViewById<EditText>(R.id.representativeNameInput).text.isNullOrBlank())
            return getString(R.string.error_representative_name)
        else if(requireView().findViewById<EditText>(R.id.businessNameInput).text.isNullOrBlank())
            return getString(R.string.error_business_name)
        else
            return ""
    }
}
