// Stand-in for Stripe identity's IdentityScanStateProvider (the constructor the graph calls).
package com.stripe.android.identity.states;

import android.content.Context;

public class IdentityScanStateProvider {
    public IdentityScanStateProvider(Context context) {
    }
}
