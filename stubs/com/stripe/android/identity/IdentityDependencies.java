// Stand-in for Stripe identity's IdentityDependencies (type only).
package com.stripe.android.identity;

public class IdentityDependencies {
}
