package com.telmerex.mobile.sdk.event;

/**
 * An event a dispatch.Dispatcher takes. Nothing in the SDK makes one, so it has no members.
 */
public interface Event {
}
