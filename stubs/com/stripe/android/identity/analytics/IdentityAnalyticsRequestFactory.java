// Stand-in for Stripe identity's IdentityAnalyticsRequestFactory (the constructor the graph calls; it sends nothing).
package com.stripe.android.identity.analytics;

public class IdentityAnalyticsRequestFactory {
    public IdentityAnalyticsRequestFactory(AnalyticsCoordinator analyticsCoordinator) {
    }
}
