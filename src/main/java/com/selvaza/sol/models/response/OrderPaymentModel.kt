/*
 * Float payment figures; only valueAddedTax, totalPrice and couponDiscount are var, so only these
 * can change after construction.
 */
package com.selvaza.sol.models.response

data class OrderPaymentModel(
    val addressID: Int,
    val itemsPrice: Float,
    val deliveryPrice: Float,
    val customerDiscount: Float,
    val valueAddedTaxPercentage: Float,
    var valueAddedTax: Float,
    var totalPrice: Float,
    val credit: Float,
    var couponDiscount: Float
)
