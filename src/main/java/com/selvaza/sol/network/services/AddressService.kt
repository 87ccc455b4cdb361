/*
 * Retrofit interface for the address resource: every method targets the same "address" path, and
 * the HTTP verb alone selects create (POST), update (PUT), list (GET) or set-default (PATCH).
 */
package com.selvaza.sol.network.services

import com.selvaza.sol.models.request.AddressModel
import com.selvaza.sol.models.response.Address
import com.selvaza.sol.models.response.ResponseModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface AddressService {
    @POST("address")
    suspend fun createAddress(@Body model: AddressModel): ResponseModel<Address>

    @PUT("address")
    suspend fun updateAddress(@Body model: AddressModel): ResponseModel<Address>

    @GET("address")
    suspend fun getAddresses(): ResponseModel<ArrayList<Address>>

    /**
     * Only the id travels, as ?id=…; the PATCH has no body and its response carries no data.
     */
    @PATCH("address")
    suspend fun setAddressAsDefault(@Query("id") id: Int): ResponseModel<Unit>
}
