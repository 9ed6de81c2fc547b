package com.telmerex.mobile.sdk.credential;

/**
 * Deployment state of a Neon file, as the backend names it.
 */
public enum CredentialFilter {
    /**
     * Constants are matched by name against the backend's and storage's state strings, so renaming
     * one makes such files fail to load. validate refuses unknown.
     */
    available, deployed, removed, request_add, request_remove, remove_in_progress, deploy_in_progress, rejected, unknown
}
