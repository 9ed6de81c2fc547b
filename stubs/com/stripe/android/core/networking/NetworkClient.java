// Stand-in for Stripe core's NetworkClient (type only).
package com.stripe.android.core.networking;

public class NetworkClient {
}
