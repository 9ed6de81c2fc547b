// Stand-in for Stripe identity's NetworkingService (type only).
package com.stripe.android.identity.networking;

public class NetworkingService {
}
