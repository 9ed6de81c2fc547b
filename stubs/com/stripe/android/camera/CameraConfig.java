// Stand-in for Stripe camera-core's CameraConfig (type only).
package com.stripe.android.camera;

public class CameraConfig {
}
