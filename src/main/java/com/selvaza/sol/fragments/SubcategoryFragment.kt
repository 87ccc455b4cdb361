/*
 * Loads a category's subcategories from ItemRepository each time the fragment starts and fills
 * categoryList with a SubcategoryAdapter. categoryID and name are held through the argument
 * delegate. The secondary constructor sets both, and the no-argument primary constructor sets
 * neither. The load runs on IO, then on Main it either shows the list, retitles the bar, opens the
 * no-connection popup or toasts the error. The job is kept in a field so onStop can cancel it.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.adapters.SubcategoryAdapter
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.ItemRepository
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists a category's subcategories. An empty name, as a banner link gives, takes the loaded
 * category's name as the title.
 */
class SubcategoryFragment() : Fragment() {

    /**
     * Stored through the argument delegate rather than as a plain field. Set only by the secondary
     * constructor here.
     */
    private var categoryID: Int by argument()
    private var name: String by argument()

    constructor(categoryID: Int, name: String) : this() {
        this.categoryID = categoryID
        this.name = name
    }

    private var subcategoriesJob: Job? = null
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (mContext as AppCompatActivity).setActionBar(name, true, true)
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The load starts in onStart rather than onCreateView, so coming back to a stopped screen
        // loads the list again.
        subcategoriesJob = CoroutineScope(Dispatchers.IO).launch {
            val response = if (isInternetConnected()) ItemRepository().subcategories(categoryID)
            else ResponseModel(ErrorCode.NoInternetConnection)

            withContext(Dispatchers.Main) {
                when (response.errorCode) {
                    ErrorCode.NoError -> {
                        // NoError is taken to carry data, and the !! throws otherwise.
                        val data = response.data!!
                        if (name.isEmpty()) {
                            (mContext as AppCompatActivity).setActionBar(data.name, true, true)
                        }

                        requireView().findViewById<RecyclerView>(R.id.categoryList).apply {
                            // Each load sets a new layout manager and adapter, replacing any
                            // earlier list.
                            layoutManager = LinearLayoutManager(mContext)
                            adapter = SubcategoryAdapter(data.subcategories, mContext)
                        }
                    }

                    // The fragment is passed so the popup can reload it once the connection is
                    // back.
                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@SubcategoryFragment)

                    else -> Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A load still running when the screen stops never touches its view.
        subcategoriesJob?.cancel()
    }
}
