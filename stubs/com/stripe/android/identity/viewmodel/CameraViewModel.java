// Stand-in for Stripe identity's CameraViewModel and its Factory (the constructor the graph calls).
package com.stripe.android.identity.viewmodel;

import com.stripe.android.identity.analytics.Analytics;
import com.stripe.android.identity.analytics.AnalyticsCoordinator;
import com.stripe.android.identity.analytics.IdentityAnalyticsRequestFactory;
import com.stripe.android.identity.states.IdentityScanStateProvider;

public class CameraViewModel {
    public static class Factory {
        /**
         * Drops every argument and, unlike Stripe's Factory, creates no view model.
         */
        public Factory(IdentityAnalyticsRequestFactory identityAnalyticsRequestFactory,
                IdentityScanStateProvider identityScanStateProvider, Analytics analytics,
                AnalyticsCoordinator analyticsCoordinator) {
        }
    }
}
