// Stand-in for Stripe identity's NetworkingRepository (type only).
package com.stripe.android.identity.networking;

public class NetworkingRepository {
}
