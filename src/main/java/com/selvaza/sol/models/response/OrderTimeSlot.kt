/*
 * Holds an order time slot's start and end strings, its order cap and current order count, and is
 * Serializable.
 */
package com.selvaza.sol.models.response

import org.joda.time.DateTime
import java.io.Serializable

data class OrderTimeSlot(
    val start: String,
    val end: String,
    val orderCap: Int,
    val orderCount: Int,
    val id: Int
) : Serializable {
    override fun toString(): String {
        val f = "hh:mm a"
        // Each string is parsed by Joda DateTime and shown as "hh:mm a", giving e.g. "09:30 AM -
        // 11:00 AM"; an unparsable string throws.
        return "${DateTime(this.start).toLocalDateTime().toString(f)} - ${
            DateTime(
                this.end
            ).toLocalDateTime().toString(f)
        }"
    }
}
