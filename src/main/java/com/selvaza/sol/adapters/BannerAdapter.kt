/*
 * Shows promotional banners as image cards and turns a tap into navigation. Each bind sizes the
 * image to a share of the screen width and loads it through Coil from a link built from the
 * banner's id and update time. The dimmed image is only revealed once loading succeeds, and until
 * then the progress bar stays up. The click handler picks a target fragment from the banner's link
 * type and opens it through the fragment supplied to the adapter.
 */
package com.selvaza.sol.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import com.selvaza.sol.R
import com.selvaza.sol.fragments.ItemFragment
import com.selvaza.sol.fragments.ItemsFragment
import com.selvaza.sol.fragments.SubcategoryFragment
import com.selvaza.sol.models.enums.BannerLinkType
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.models.response.Banner
import com.selvaza.sol.utilities.startFragment

class BannerAdapter(
    private val banners : ArrayList<Banner>,
    private val context : Context,
    private val fragment: Fragment
) : RecyclerView.Adapter<BannerAdapter.ViewHolder>(){
    /**
     * Computed once per adapter as 84% of the screen width, so on a 1080-pixel-wide screen each
     * banner is 907 pixels wide (1080 × 0.84 = 907.2, truncated by toInt).
     */
    val imageWidth = (context.resources.displayMetrics.widthPixels * 0.84).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.card_banner, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return banners.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(banners[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bindItem(banner: Banner){
            val progressBar = itemView.findViewById<ProgressBar>(R.id.loader)
            val image = itemView.findViewById<ImageView>(R.id.bannerImage)
            image.layoutParams.width = imageWidth

            // The string resource is a format that takes the banner id and its updatedAt value as
            // its two arguments.
            val link = context.resources.getString(R.string.banner_image, banner.id.toString(), banner.updatedAt)
            val imageLoader = Coil.loader()
            // The success callback sets the drawable by hand, hides the loader and tints the image
            // with the blackOpacity50 color before showing it. The start and error callbacks are
            // empty, so a failed load leaves the spinner showing.
            val request = LoadRequestBuilder(image.context, imageLoader.defaults)
                .data(link)
                .target(image)
                .target(
                    onStart = {
                    },
                    onSuccess = {
                        progressBar.visibility = View.GONE
                        image.setImageDrawable(it)

                        image.setColorFilter(ContextCompat.getColor(context, R.color.blackOpacity50))
                        image.visibility = View.VISIBLE
                    },
                    onError = {
                    }
                )
                .build()

            imageLoader.load(request)

            itemView.setOnClickListener {
                // CATEGORY, SUBCATEGORY and ITEM each hand linkID to a different fragment, and any
                // other link type makes the tap do nothing.
                when (banner.linkType) {
                    BannerLinkType.CATEGORY -> {
                        fragment.startFragment(SubcategoryFragment(banner.linkID, ""))
                    }
                    BannerLinkType.SUBCATEGORY -> {
                        fragment.startFragment(ItemsFragment("", ItemFilterModel(banner.linkID)))
                    }
                    BannerLinkType.ITEM -> {
                        fragment.startFragment(ItemFragment(banner.linkID, ""))
                    }
                    else -> {

                    }
                }
            }
        }
    }
}
