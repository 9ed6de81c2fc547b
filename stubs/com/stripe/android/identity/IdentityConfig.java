// Stand-in for Stripe identity's IdentityConfig (type only).
package com.stripe.android.identity;

public class IdentityConfig {
}
