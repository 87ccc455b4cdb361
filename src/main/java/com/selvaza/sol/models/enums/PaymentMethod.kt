/*
 * Payment options with no SerializedName, so Gson writes and reads them by their constant names.
 */
package com.selvaza.sol.models.enums

@Suppress("UNUSED")
enum class PaymentMethod{
    CashOnDelivery,
    StoreCredit,
    OnlinePayment,
}
