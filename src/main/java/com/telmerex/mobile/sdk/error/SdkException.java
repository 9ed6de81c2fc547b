package com.telmerex.mobile.sdk.error;

/**
 * A plugin component could not be set up.
 */
public class SdkException extends Exception {
}
