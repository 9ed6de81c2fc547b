package com.telmerex.mobile.sdk.api.listener;

/**
 * Common base interface of the SDK callback listeners.
 */
public interface StateListener {
}
