/*
 * Thin suspend wrapper that forwards listing, creating, updating and default-setting of addresses
 * to the Retrofit-generated AddressService and returns its ResponseModel untouched.
 */
package com.selvaza.sol.network.repositories

import com.selvaza.sol.models.request.AddressModel
import com.selvaza.sol.network.RetrofitSingleton
import com.selvaza.sol.network.services.AddressService

class AddressRepository {
    /**
     * Created per repository instance, so building the first repository also triggers the shared
     * client setup.
     */
    private var client: AddressService = RetrofitSingleton.getInstance().create(AddressService::class.java)

    suspend fun addresses() = client.getAddresses()

    suspend fun updateAddress(model: AddressModel) = client.updateAddress(model)

    suspend fun createAddress(model: AddressModel) = client.createAddress(model)

    suspend fun setAddressAsDefault(id: Int) = client.setAddressAsDefault(id)
}
