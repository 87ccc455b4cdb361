/*
 * Exposes catalogue calls for categories, subcategories, filtered subcategory items, item details,
 * cart validation and featured items as suspend functions that delegate straight to ItemService.
 */
package com.selvaza.sol.network.repositories

import com.selvaza.sol.models.request.CartValidationModel
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.network.RetrofitSingleton
import com.selvaza.sol.network.services.ItemService

class ItemRepository {
    private var client: ItemService = RetrofitSingleton.getInstance().create(ItemService::class.java)

    /**
     * Language-aware endpoints are called without a language argument, so each request uses
     * UserSession.language as it stands when called.
     */
    suspend fun categories() = client.categories()

    suspend fun subcategories(id: Int) = client.subcategories(id)

    suspend fun subcategoryItems(model: ItemFilterModel) = client.subcategoryItems(model)

    suspend fun itemDetails(id: Int) = client.itemDetails(id)

    suspend fun validateCart(model: CartValidationModel) = client.validateCart(model)

    suspend fun featuredItems() = client.featuredItems()
}
