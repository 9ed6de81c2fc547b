/*
 * Gives an object a string address, read through getAddress.
 */
package com.oblevex.justinmobile.obscured;

public interface Addressable {

    String getAddress();
}
