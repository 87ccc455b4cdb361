/*
 * Order states that Gson reads from the values 0 through 5, declared in the same order as those
 * numbers.
 */
package com.selvaza.sol.models.enums

import com.google.gson.annotations.SerializedName

@Suppress("UNUSED")
enum class OrderStatus{
    @SerializedName("0")
    Pending,
    @SerializedName("1")
    Accepted,
    @SerializedName("2")
    Preparing,
    @SerializedName("3")
    OnTheWay,
    @SerializedName("4")
    Delivered,
    @SerializedName("5")
    Cancelled
}
