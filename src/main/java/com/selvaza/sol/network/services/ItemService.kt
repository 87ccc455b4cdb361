/*
 * Retrofit interface for catalogue endpoints under item/. Read calls are GETs whose language query
 * parameter defaults to UserSession.language, evaluated per call, while filtering and cart
 * validation are POSTs that send their input as a JSON body.
 */
package com.selvaza.sol.network.services

import com.selvaza.sol.models.request.CartValidationModel
import com.selvaza.sol.models.request.ItemFilterModel
import com.selvaza.sol.models.response.Category
import com.selvaza.sol.models.response.CategoryDetailsModel
import com.selvaza.sol.models.response.DetailedCart
import com.selvaza.sol.models.response.DetailedItem
import com.selvaza.sol.models.response.Item
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.models.response.SubcategoryItemsModel
import com.selvaza.sol.session.UserSession
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ItemService {
    @GET("item/categories")
    suspend fun categories(@Query("language") language: String = UserSession.language): ResponseModel<ArrayList<Category>>

    /**
     * {id} is replaced by the category id, so id 7 yields item/category/7?language=<current
     * language>.
     */
    @GET("item/category/{id}")
    suspend fun subcategories(
        @Path("id") id: Int,
        @Query("language") language: String = UserSession.language
    ): ResponseModel<CategoryDetailsModel>

    /**
     * Filter criteria travel as a JSON body, and this method adds no language query parameter.
     */
    @POST("item/subcategory")
    suspend fun subcategoryItems(@Body model: ItemFilterModel): ResponseModel<SubcategoryItemsModel>

    /**
     * Same path-plus-language pattern as subcategories, so id 12 yields
     * item/12/details?language=<current language>.
     */
    @GET("item/{id}/details")
    suspend fun itemDetails(
        @Path("id") id: Int,
        @Query("language") language: String = UserSession.language
    ): ResponseModel<DetailedItem>

    /**
     * Sends the cart as JSON and receives a DetailedCart built by the server.
     */
    @POST("item/validateCart")
    suspend fun validateCart(@Body model: CartValidationModel): ResponseModel<DetailedCart>

    @GET("item/featured")
    suspend fun featuredItems(@Query("language") language: String = UserSession.language): ResponseModel<ArrayList<Item>>
}
