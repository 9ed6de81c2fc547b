// Stand-in for Smooch's MessageUploadStatus.
package io.smooch.core;

/**
 * This stub has no constants, unlike Smooch's, so no status can be made here.
 */
public enum MessageUploadStatus {
}
