/*
 * Retrofit interface for order/ endpoints: listing summaries, fetching one order in the session
 * language, preparing payment, creating an order, checking a coupon and loading time slots.
 * Payment preparation and creation post the same OrderCreationModel body to different paths.
 */
package com.selvaza.sol.network.services

import com.selvaza.sol.models.request.OrderCreationModel
import com.selvaza.sol.models.response.Order
import com.selvaza.sol.models.response.OrderPaymentModel
import com.selvaza.sol.models.response.OrderSummary
import com.selvaza.sol.models.response.OrderTimeSlot
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.session.UserSession
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderService {
    @GET("order")
    suspend fun getOrders(): ResponseModel<ArrayList<OrderSummary>>

    /**
     * Of these order endpoints only this one sends a language parameter; the list and time-slot
     * calls do not.
     */
    @GET("order/{id}")
    suspend fun getOrder(
        @Path("id") id: Int,
        @Query("language") language: String = UserSession.language
    ): ResponseModel<Order>

    @POST("order/payment")
    suspend fun orderPayment(@Body model: OrderCreationModel): ResponseModel<OrderPaymentModel>

    @POST("order/create")
    suspend fun create(@Body model: OrderCreationModel): ResponseModel<Int>

    /**
     * A GET with both values in the query string, so code "X" with 12.5f becomes
     * order/coupon?code=X&itemsPrice=12.5.
     */
    @GET("order/coupon")
    suspend fun applyCoupon(
        @Query("code") code: String,
        @Query("itemsPrice") itemsPrice: Float
    ): ResponseModel<Float>

    @GET("order/timeSlots")
    suspend fun getTimeSlots(): ResponseModel<ArrayList<OrderTimeSlot>>
}
