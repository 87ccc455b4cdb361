/*
 * Full details for one item: options, image strings, its category, related items, and tags stored
 * as Category objects.
 */
package com.selvaza.sol.models.response

data class DetailedItem(
    val name: String,
    val description: String,
    val isNonInventory: Boolean,
    val options: ArrayList<ItemOption>,
    val images: ArrayList<String>,
    val category: Category,
    val tags: ArrayList<Category>,
    val relatedItems: ArrayList<Item>
)
