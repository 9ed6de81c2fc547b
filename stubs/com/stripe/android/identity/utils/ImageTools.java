// Stand-in for Stripe identity's ImageTools (type only).
package com.stripe.android.identity.utils;

public class ImageTools {
}
