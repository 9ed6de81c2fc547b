// Stand-in for Stripe identity's AnalyticsCoordinator (the constructor the graph calls; it sends nothing).
package com.stripe.android.identity.analytics;

import android.content.Context;

import com.stripe.android.identity.IdentityVerificationSheetContract;
import com.stripe.android.identity.networking.NetworkingService;

import kotlinx.coroutines.CoroutineScope;

public class AnalyticsCoordinator {
    public AnalyticsCoordinator(Context context, IdentityVerificationSheetContract.Args args,
            NetworkingService networkingService, CoroutineScope coroutineScope) {
    }
}
