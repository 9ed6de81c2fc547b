// Stand-in for Stripe camera-core's CameraOptions (type only).
package com.stripe.android.camera;

public class CameraOptions {
}
