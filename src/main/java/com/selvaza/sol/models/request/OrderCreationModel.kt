/*
 * Order request whose address, language and time slot default to UserSession values read at
 * construction, so the session must be set before it is built. Payment defaults to CashOnDelivery.
 */
package com.selvaza.sol.models.request

import com.selvaza.sol.models.enums.PaymentMethod
import com.selvaza.sol.session.UserSession

data class OrderCreationModel(
    val items: List<CartItem>,
    val addressID: Int = UserSession.cartAddressID,
    var paymentMethod: PaymentMethod = PaymentMethod.CashOnDelivery,
    var couponCode: String = "",
    val language: String = UserSession.language,
    val OrderTimeSlotID: Int = UserSession.timeSlotID
)
