package com.assaabloy.mobilekeys.api;

/**
 * Why a mobile keys operation failed, as the app sees it.
 */
public enum MobileKeysApiErrorCode {
    /**
     * The only constant, so an error code here is either this or null.
     */
    INTERNAL_ERROR
}
