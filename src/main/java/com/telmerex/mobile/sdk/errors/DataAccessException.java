package com.telmerex.mobile.sdk.errors;

/**
 * A session.DataStore could not read or write its entries.
 */
public class DataAccessException extends Exception {
}
