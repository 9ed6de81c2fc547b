/*
 * Single-method callback that receives a backend Result when an event occurs.
 */
package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.backend.Result;

public interface EventListener {
    void onEvent(Result result);
}
