// Stand-in for Stripe identity's ErrorReporter (the constructor the graph calls; it sends nothing).
package com.stripe.android.identity.analytics;

public class ErrorReporter {
    public ErrorReporter(AnalyticsCoordinator analyticsCoordinator) {
    }
}
