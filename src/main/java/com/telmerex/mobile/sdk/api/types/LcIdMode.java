package com.telmerex.mobile.sdk.api.types;

/**
 * How a reader addressed the phone: by the mobile app id or by an LC project id.
 */
public enum LcIdMode {
    LC_MOBILE_APP_ID, LC_PROJECT_ID
}
