package com.telmerex.mobile.sdk.event;

/**
 * A request a dispatch.Dispatcher opens a service handle for. Nothing in the SDK makes one, so it
 * has no members.
 */
public interface Request2 {
}
