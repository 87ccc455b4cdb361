package com.selvaza.sol.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvaza.sol.R
import com.selvaza.sol.fragments.ItemFilterFragment
import com.selvaza.sol.models.response.Category

/**
 * One chip per tag. A tap adds the tag to the fragment's filters, or takes it out again.
 */
class FilterTagAdapter(
    private val tags: ArrayList<Category>,
    private val fragment: ItemFilterFragment
): RecyclerView.Adapter<FilterTagAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.card_filter_tag, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return this.tags.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(this.tags[position])
    }

    inner class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bindItem(tag: Category) {
            val chip = itemView.findViewById<TextView>(R.id.tagName)
            chip.text = tag.name
            chip.isSelected = fragment.filters.categories?.contains(tag.id) == true

            chip.setOnClickListener {
                // The list stays null until the first tag is picked, so no tag filter is sent
                // before that.
                val categories = fragment.filters.categories ?: ArrayList<Int>().also { fragment.filters.categories = it }

                if (!categories.remove(tag.id)) categories.add(tag.id)
                chip.isSelected = tag.id in categories
            }
        }
    }
}
