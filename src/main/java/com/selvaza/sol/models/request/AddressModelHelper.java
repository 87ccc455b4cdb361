/*
 * Declares a public class with no members beyond Java's implicit no-argument constructor.
 */
package com.selvaza.sol.models.request;

public class AddressModelHelper {
}
