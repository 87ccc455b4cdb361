/*
 * Shows a two-column grid of items with a result count, taken either from a list passed in or from
 * a fetch for an ItemFilterModel. When no list is given, onResume launches the fetch on the IO
 * dispatcher. It then switches to the main thread to show the data, a no-connection popup or an
 * error toast, and onStop cancels the job. After a successful fetch without a search query, the
 * filter button opens ItemFilterFragment, whose submit pushes a new ItemsFragment built from the
 * edited filters.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.adapters.ItemAdapter
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.models.response.Item
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.models.response.SubcategoryItemsModel
import com.selvaza.sol.network.repositories.ItemRepository
import com.selvaza.sol.utilities.FirebaseWrapper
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

class ItemsFragment() : Fragment(){

    var title : String by argument()
    var model : ItemFilterModel by argument()
    /**
     * When this is non-null, the list is shown as it is and no fetch happens.
     */
    private var items: ArrayList<Item>? by argument()

    constructor(title : String ,model : ItemFilterModel, items: ArrayList<Item>? = null) : this(){
        this.title = title
        this.model = model
        this.items = items
    }

    /**
     * Holds the one fetch in flight so that it can be cancelled.
     */
    private var itemsJob : Job? = null;
    lateinit var mContext : Context;


    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context;
    }
    /**
     * The host must be an AppCompatActivity, since the context is cast to it to set the title with
     * back and cart buttons.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(title , showBackButton = true, showCartButton = true);
        return inflater.inflate(R.layout.fragment_items, container, false)
    }

    override fun onResume() {
        super.onResume()
        if(this.items != null) {
            populateList(this.items!!);
            // No response supplies tags or prices on this path, so the filter button is made
            // invisible.
            requireView().findViewById<ImageButton>(R.id.filterButton).visibility = View.INVISIBLE;
        }else{
            // Runs on every resume, so returning from the filter screen fetches again; onStop
            // cancels it, and so does the next resume.
            itemsJob?.cancel();
            itemsJob = CoroutineScope(Dispatchers.IO).launch {
                // Without a connection the repository is skipped, and a response holding only the
                // NoInternetConnection code is built instead.
                var response : ResponseModel<SubcategoryItemsModel> = if(!isInternetConnected()){
                    ResponseModel(ErrorCode.NoInternetConnection);
                }else{
                    ItemRepository().subcategoryItems(model);
                }
                // Views are touched only on the main thread; if the job was cancelled by then,
                // withContext throws CancellationException and this block does not run.
                withContext(Dispatchers.Main){
                    when(response.errorCode){
                        ErrorCode.NoError -> {
                            // An empty title takes the response's name in the action bar. The
                            // title property stays empty, though, so the analytics call and the
                            // filter screen below still receive an empty string.
                            if(title.isEmpty()){
                                (this@ItemsFragment.mContext as AppCompatActivity).setActionBar(response.data!!.name , showBackButton = true, showCartButton = true);
                            }
                            populateList(response.data!!.items);
                            FirebaseWrapper.viewItemList(response.data!!.items , title, model.id);
                            // Filtering is offered only for listings fetched without a search
                            // query; a text search leaves the button untouched.
                            if(model.query.isEmpty()){enableFilterButton(response.data!!)};
                        }
                        ErrorCode.NoInternetConnection -> {
                            showNoConnectionPopup(mContext ,this@ItemsFragment);
                        }
                        else -> {
                            Toast.makeText(mContext ,mContext.getErrorString(response.errorCode) , Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelling here keeps a late response from filling the views after the fragment has left the
     * screen.
     */
    override fun onStop() {
        super.onStop()
        itemsJob?.cancel();
    }

    /**
     * Replaces the layout manager and adapter on each call. The count uses plurals, so in English
     * 1 item picks the singular form and 12 picks the plural, each with the number filled in.
     */
    fun populateList(items : ArrayList<Item>){
        requireView().findViewById<RecyclerView>(R.id.itemsList).layoutManager = GridLayoutManager(mContext,2);
        requireView().findViewById<TextView>(R.id.itemResultCount).text = resources.getQuantityString(R.plurals.result_count_placeholder , items.size , items.size);
        requireView().findViewById<RecyclerView>(R.id.itemsList).adapter = ItemAdapter(items , mContext);
    }

    fun enableFilterButton(response : SubcategoryItemsModel){
        requireView().findViewById<ImageButton>(R.id.filterButton).visibility = View.VISIBLE;
        requireView().findViewById<ImageButton>(R.id.filterButton).setOnClickListener{
            var fragmentTransaction = (mContext as AppCompatActivity).supportFragmentManager.beginTransaction();
            // Passes the subcategory id, the current title, and the response's tags and price
            // bounds, so the filter screen's range comes from this fetch.
            fragmentTransaction.replace(R.id.fragment, ItemFilterFragment(model.id , title , response.tags , response.minPrice , response.maxPrice));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
