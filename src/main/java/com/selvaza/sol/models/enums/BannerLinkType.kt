/*
 * Targets a banner can link to, which Gson reads from the values 0, 1 and 2.
 */
package com.selvaza.sol.models.enums

import com.google.gson.annotations.SerializedName

@Suppress("UNUSED")
enum class BannerLinkType{
    @SerializedName("0")
    CATEGORY,

    @SerializedName("1")
    SUBCATEGORY,

    @SerializedName("2")
    ITEM
}
