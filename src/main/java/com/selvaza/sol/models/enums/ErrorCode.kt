/*
 * Error codes that Gson maps from the values -1 through 11. A value that matches no constant is
 * read as null.
 */
package com.selvaza.sol.models.enums

import com.google.gson.annotations.SerializedName

@Suppress("UNUSED")
enum class ErrorCode {
    /**
     * NoInternetConnection uses -1, which lies outside the 0 to 11 range of the other codes.
     */
    @SerializedName("-1")
    NoInternetConnection,
    @SerializedName("0")
    NoError,
    @SerializedName("1")
    UnknownError,
    @SerializedName("2")
    LocationRequired,
    @SerializedName("3")
    FailedToSetDefault,
    @SerializedName("4")
    InvalidPassword,
    @SerializedName("5")
    EmailInUse,
    @SerializedName("6")
    ItemQuantityNotAvailable,
    @SerializedName("7")
    OrderItemsPriceTooLow,
    @SerializedName("8")
    NotEnoughStoreCredit,
    @SerializedName("9")
    NoItemsInCart,
    @SerializedName("10")
    ItemNotFound,
    @SerializedName("11")
    InvalidEmail

}
