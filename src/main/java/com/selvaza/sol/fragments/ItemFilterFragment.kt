/*
 * Lets the user narrow an item list by tag, price range and search text, then opens a new
 * ItemsFragment built from those choices. The secondary constructor stores its inputs through the
 * argument() delegate and creates the ItemFilterModel. onAttach keeps the context, onCreateView
 * sets the action bar, and onViewCreated wires the tag list, price labels, range bar and submit
 * button. On submit the same filters object is filled in and handed to the new list screen, which
 * is pushed onto the back stack.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.selvaza.sol.R
import com.selvaza.sol.adapters.FilterTagAdapter
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.models.response.Category
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.setActionBar

/**
 * The empty primary constructor is the one the framework uses when it recreates a fragment;
 * callers use the secondary one below.
 */
class ItemFilterFragment() : Fragment() {

    private var subcategoryName: String by argument()
    private var tags: ArrayList<Category>? by argument()
    private var min: Float by argument()
    private var max: Float by argument()

    private lateinit var mContext: Context
    /**
     * Built from the subcategory id alone in the constructor; its prices and query are written
     * only when submit is pressed.
     */
    var filters: ItemFilterModel by argument()

    /**
     * subcategoryID is not kept as its own field; it survives only inside filters.
     */
    constructor(subcategoryID: Int , subcategoryName: String, tags: ArrayList<Category>? , min: Float, max: Float) : this() {
        this.subcategoryName = subcategoryName
        this.tags = tags
        this.min = min
        this.max = max
        filters = ItemFilterModel(subcategoryID)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context;
    }

    /**
     * Casts the context to AppCompatActivity to set the title with a back button, so the host must
     * be an AppCompatActivity or this throws ClassCastException.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.filter) , showBackButton = true)
        return inflater.inflate(R.layout.fragment_item_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no tags, both the tag heading and the list are hidden; otherwise the list scrolls
        // horizontally and its adapter is given this fragment.
        if(tags != null){
            requireView().findViewById<RecyclerView>(R.id.tagList).layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            requireView().findViewById<RecyclerView>(R.id.tagList).adapter = FilterTagAdapter(tags!!, this);
        }else{
            requireView().findViewById<TextView>(R.id.tagsTitle).visibility = View.GONE;
            requireView().findViewById<RecyclerView>(R.id.tagList).visibility = View.GONE;
        }
        // Both labels start at the full span, formatted through number_2dp, before any thumb is
        // dragged.
        requireView().findViewById<TextView>(R.id.maxPrice).text = getString(R.string.number_2dp , max);
        requireView().findViewById<TextView>(R.id.minPrice).text = getString(R.string.number_2dp , min);
        if(max - min > 1){ // Range bar only shown when the price span exceeds one unit
            requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setRange(min , max);
            requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setProgress(min , max)
            // The labels follow every change, whether or not isFromUser, while the chosen values
            // are only read back on submit. Example: a span of 10 to 50 shows the bar, and a span
            // of 10 to 10.5 hides it.
            requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).setOnRangeChangedListener(object :
                OnRangeChangedListener {
                override fun onRangeChanged(
                    view: RangeSeekBar,
                    leftValue: Float,
                    rightValue: Float,
                    isFromUser: Boolean
                ) {
                    requireView().findViewById<TextView>(R.id.maxPrice).text = getString(R.string.number_2dp , rightValue);
                    requireView().findViewById<TextView>(R.id.minPrice).text = getString(R.string.number_2dp , leftValue);
                }
                override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {}
                override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {}});
        }else{
            requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).visibility = View.GONE;
        }

        if(UserSession.isRTL){
            // In right-to-left sessions the bar is mirrored around its vertical axis, so the low
            // end sits on the right.
            requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).rotationY = -180f;
        }

        requireView().findViewById<Button>(R.id.submitFilter).setOnClickListener{
            // Read from the bar, or, when it is hidden because the span is one unit or less, the
            // whole span.
            filters.minPrice = if(max - min > 1) requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).leftSeekBar.progress else min;
            filters.maxPrice = if(max - min > 1) requireView().findViewById<RangeSeekBar>(R.id.rangeSeekBar).rightSeekBar.progress else max;
            // The query is the raw search text and can be empty.
            filters.query =  requireView().findViewById<EditText>(R.id.searchBar).text.toString()
            var fragmentTransaction = (mContext as AppCompatActivity).supportFragmentManager.beginTransaction();
            // The new list screen receives this same filters object, and addToBackStack lets the
            // back button return here.
            fragmentTransaction.replace(R.id.fragment, ItemsFragment(subcategoryName , filters));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
