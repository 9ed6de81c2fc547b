/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.zalberix.android.app.mobilevoicechat;

abstract public class VoiceRelayBase {
}
