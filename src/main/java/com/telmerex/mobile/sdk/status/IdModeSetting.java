package com.telmerex.mobile.sdk.status;

/**
 * The id an interface is activated with: the mobile app id or an LC project id.
 */
public enum IdModeSetting {
    MobileAppIdMode,
    ProjectIdMode,
    /**
     * For a mode that is neither of the two above.
     */
    Unknown
}
