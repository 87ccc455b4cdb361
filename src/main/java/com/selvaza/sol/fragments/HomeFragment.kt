/*
 * Builds the home screen: it sets the action bar, wires the search bar to open an item list for
 * the typed text, and on every start launches three independent loads for banners, categories and
 * featured items. Each load runs on the IO dispatcher and, if offline, substitutes a
 * NoInternetConnection response. It then switches to the main thread to fill its RecyclerView,
 * show the no-connection popup or toast the error string. The jobs are kept in fields so onStop
 * can cancel whichever have been started, and mContext must be set in onAttach before any other
 * callback reads it.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.adapters.BannerAdapter
import com.selvaza.sol.adapters.CategoryAdapter
import com.selvaza.sol.adapters.ItemAdapter
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.HomeRepository
import com.selvaza.sol.network.repositories.ItemRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import com.selvaza.sol.utilities.startFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    /**
     * Each job is reassigned on every onStart, so only the latest load of each kind can be
     * cancelled; lateinit plus isInitialized covers an onStop that comes before any load was
     * launched.
     */
    private lateinit var bannersJob: Job
    private lateinit var categoriesJob: Job
    private lateinit var featuredItemsJob: Job
    /**
     * Cast to AppCompatActivity in onCreateView, so the host must be one or that cast throws
     * ClassCastException.
     */
    lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (mContext as AppCompatActivity).setActionBar(getString(R.string.title_home), false, true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onStart() {

        super.onStart()

        // Setting the listener again on each start replaces the previous one, so repeated starts
        // do not stack listeners.
        requireView().findViewById<EditText>(R.id.searchBar).setOnEditorActionListener { _, actionId, _ ->

            when (actionId) {
                // Returning true consumes the search action; any other action returns false and
                // falls through to the default editor handling.
                EditorInfo.IME_ACTION_SEARCH -> {
                    val text = requireView().findViewById<EditText>(R.id.searchBar).text.toString()

                    // The same text serves as the screen title and the filter query; an empty
                    // field still opens the list.
                    startFragment(ItemsFragment(text, ItemFilterModel(query = text)))

                    true
                }
                else -> false
            }
        }

        // The three loads run concurrently and bind in whatever order their responses arrive, and
        // they repeat on every start, so returning to this screen refetches everything.
        loadBanners()
        loadCategories()
        loadFeaturedItems()
    }

    override fun onStop() {
        super.onStop()
        if (this::bannersJob.isInitialized) bannersJob.cancel()
        if (this::categoriesJob.isInitialized) categoriesJob.cancel()
        if (this::featuredItemsJob.isInitialized) featuredItemsJob.cancel()
    }

    /**
     * Loads categories and sets them into the RecyclerView.
     */
    private fun loadCategories() {

        // A fresh scope not tied to the lifecycle is used, so the stored job is the only handle
        // for stopping it; withContext is a cancellation point, so a job cancelled before it
        // resumes skips the UI block.
        categoriesJob = CoroutineScope(Dispatchers.IO).launch {

            // Wrapping the offline case in a ResponseModel lets one when branch below handle both
            // network and connectivity errors.
            val response = if (isInternetConnected()) ItemRepository().categories()
            else ResponseModel(ErrorCode.NoInternetConnection)

            withContext(Dispatchers.Main) {

                when (response.errorCode) {

                    ErrorCode.NoError -> {

                        // A NoError response is expected to carry data; a null here throws.
                        val data = response.data!!
                        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                        // stackFromEnd is paired with scrollToPosition(0) so the list opens at its
                        // first category.
                        layoutManager.stackFromEnd = true
                        requireView().findViewById<RecyclerView>(R.id.categoryList).layoutManager = layoutManager
                        requireView().findViewById<RecyclerView>(R.id.categoryList).adapter = CategoryAdapter(data, mContext)
                        requireView().findViewById<RecyclerView>(R.id.categoryList).scrollToPosition(0)

                        requireView().findViewById<TextView>(R.id.categoriesMore).setOnClickListener {

                            // The list already loaded is handed over, so the categories screen
                            // does not fetch it again.
                            startFragment(CategoriesFragment(data))
                        }
                    }

                    // Each load checks connectivity on its own, so when offline this popup can be
                    // requested once per load, up to three times.
                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@HomeFragment)

                    else -> Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Loads all banners and sets them into the adapter of the RecyclerView.
     */
    private fun loadBanners() {

        bannersJob = CoroutineScope(Dispatchers.IO).launch {

            val response = if (isInternetConnected()) HomeRepository().banners()
            else ResponseModel(ErrorCode.NoInternetConnection)

            withContext(Dispatchers.Main) {

                when (response.errorCode) {

                    ErrorCode.NoError -> {

                        // Distance passed through auto-scroll in pixels.
                        var dx = (mContext.resources.displayMetrics.widthPixels * 0.81).toInt()
                        // Example: a 1080 px wide display gives 1080 * 0.81 = 874.8, truncated to
                        // 874, which becomes -874 when UserSession.isRTL is set.
                        if (UserSession.isRTL) dx *= -1

                        requireView().findViewById<RecyclerView>(R.id.bannerList).layoutManager =
                            LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                        requireView().findViewById<RecyclerView>(R.id.bannerList).adapter = BannerAdapter(response.data!!, mContext, this@HomeFragment)

                        // attachToRecyclerView throws IllegalStateException if a fling listener is
                        // already present, so a reload must not attach a second snap helper.
                        if (requireView().findViewById<RecyclerView>(R.id.bannerList).onFlingListener == null) {
                            LinearSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.bannerList))
                        }

                        // Auto-scroll the banner list once by dx. Posting defers the scroll until
                        // after the new adapter has been laid out. It runs once per load, not
                        // repeatedly.
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The delayed post lets the new adapter lay out before scrolling, and
                            // it runs once per load.
                            requireView().findViewById<RecyclerView>(R.id.bannerList).smoothScrollBy(dx, 0)
                        }, 1)
                    }

                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@HomeFragment)

                    else -> Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Loads items which are featured and sets them into the RecyclerView.
     */
    private fun loadFeaturedItems() {

        // Follows the same offline substitution and main-thread binding as the other two loads.
        featuredItemsJob = CoroutineScope(Dispatchers.IO).launch {

            val response = if (isInternetConnected()) ItemRepository().featuredItems()
            else ResponseModel(ErrorCode.NoInternetConnection)

            withContext(Dispatchers.Main) {

                when (response.errorCode) {

                    ErrorCode.NoError -> {

                        val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                        layoutManager.stackFromEnd = true
                        requireView().findViewById<RecyclerView>(R.id.featuredItemList).layoutManager = layoutManager
                        requireView().findViewById<RecyclerView>(R.id.featuredItemList).scrollToPosition(0)
                        requireView().findViewById<RecyclerView>(R.id.featuredItemList).adapter = ItemAdapter(response.data!!, mContext)

                        requireView().findViewById<TextView>(R.id.featuredItemsMore).setOnClickListener {

                            // The items already fetched are passed along with an empty
                            // ItemFilterModel, so the featured list opens with this data instead
                            // of a query.
                            startFragment(
                                    ItemsFragment(resources.getString(R.string.featured_items), ItemFilterModel(), response.data))
                        }
                    }

                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@HomeFragment)

                    else -> Toast.makeText(mContext, mContext.getErrorString(response.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
