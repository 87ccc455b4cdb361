/*
 * Delegates order listing, single-order lookup, payment preparation, order creation, coupon checks
 * and time-slot loading to OrderService.
 */
package com.selvaza.sol.network.repositories

import com.selvaza.sol.models.request.OrderCreationModel
import com.selvaza.sol.network.RetrofitSingleton
import com.selvaza.sol.network.services.OrderService

class OrderRepository {
    private var client: OrderService = RetrofitSingleton.getInstance().create(OrderService::class.java)

    suspend fun orders() = client.getOrders()

    suspend fun order(id: Int) = client.getOrder(id)

    /**
     * orderPayment and create take the same OrderCreationModel; the service returns an
     * OrderPaymentModel for the first and an Int for the second.
     */
    suspend fun orderPayment(model: OrderCreationModel) = client.orderPayment(model)

    suspend fun create(model: OrderCreationModel) = client.create(model)

    /**
     * The code and the items price both go as query parameters; the reply wraps a single Float.
     */
    suspend fun applyCoupon(code: String, itemsPrice: Float) =
        client.applyCoupon(code, itemsPrice)

    suspend fun timeSlots() = client.getTimeSlots()
}
