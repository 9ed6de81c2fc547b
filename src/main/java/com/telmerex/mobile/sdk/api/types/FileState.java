package com.telmerex.mobile.sdk.api.types;

/**
 * Deployment state of a Neon file.
 */
public enum FileState {
    /**
     * A value added here must be handled by every switch over FileState.
     */
    AVAILABLE, DEPLOYED, REMOVED, REQUEST_ADD, REQUEST_REMOVE, REMOVE_IN_PROGRESS, DEPLOY_IN_PROGRESS, REJECTED
}
