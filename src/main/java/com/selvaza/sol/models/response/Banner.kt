/*
 * Describes a banner whose button link is given as a link type plus an ID.
 */
package com.selvaza.sol.models.response

import com.selvaza.sol.models.enums.BannerLinkType

data class Banner(
    val id: Int,
    val buttonText: String,
    val linkType: BannerLinkType,
    val linkID: Int,
    val updatedAt: String
)
