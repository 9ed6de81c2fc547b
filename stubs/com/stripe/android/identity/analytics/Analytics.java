// Stand-in for Stripe identity's Analytics (the constructor the graph calls; it sends nothing).
package com.stripe.android.identity.analytics;

public class Analytics {
    public Analytics(AnalyticsCoordinator analyticsCoordinator) {
    }
}
