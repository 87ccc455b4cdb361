/*
 * Shows the categories in a two-column grid under a categories title in the action bar. The list
 * comes in through the constructor and the argument() delegate. onAttach keeps the context for the
 * activity cast and the adapter, and onResume attaches the grid.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.adapters.CategoryAdapter
import com.selvaza.sol.models.response.Category
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.setActionBar

import java.util.ArrayList

class CategoriesFragment() : Fragment() {

    private var categories: ArrayList<Category> by argument()

    /**
     * Callers use this constructor, while the empty one stays for the framework to recreate the
     * fragment.
     */
    constructor(categories: ArrayList<Category>) : this() {
        this.categories = categories
    }

    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        (mContext as AppCompatActivity).setActionBar(
            getString(R.string.categories),
            true,
            true
        )
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    /**
     * Runs on every resume, so each return to this screen replaces the layout manager and adapter
     * with new ones built from the same categories list.
     */
    override fun onResume() {
        super.onResume()

        requireView().findViewById<RecyclerView>(R.id.categoryList).apply {
            layoutManager = GridLayoutManager(mContext, 2)
            adapter = CategoryAdapter(categories, mContext)
        }
    }
}
