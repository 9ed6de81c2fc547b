// Stand-in for Stripe core's CoroutineContextModule (type only; its two context factories stand beside it).
package com.stripe.android.core.injection;

public class CoroutineContextModule {
}
