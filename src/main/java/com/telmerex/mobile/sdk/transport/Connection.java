package com.telmerex.mobile.sdk.transport;

/**
 * The transport connection of a dispatch.ServiceHandle. Nothing in the SDK opens one, so it has
 * no members.
 */
public interface Connection {
}
