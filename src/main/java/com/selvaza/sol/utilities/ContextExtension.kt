/*
 * Finds a string resource named exactly like the enum constant, so each ErrorCode and OrderStatus
 * constant needs a matching string resource.
 */
package com.selvaza.sol.utilities

import android.content.Context
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.enums.OrderStatus

fun Context.getErrorString(errorCode: ErrorCode): String {
    return resources.getString(resources.getIdentifier(errorCode.name, "string", packageName))
}

fun Context.getStatusString(orderStatus: OrderStatus): String {
    return resources.getString(resources.getIdentifier(orderStatus.name, "string", packageName))
}
