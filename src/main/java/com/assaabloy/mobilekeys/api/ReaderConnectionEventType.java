/*
 * Three kinds of reader connection event: opened, closed, or info.
 */
package com.assaabloy.mobilekeys.api;

public enum ReaderConnectionEventType {
    OPENED,
    CLOSED,
    INFO
}
