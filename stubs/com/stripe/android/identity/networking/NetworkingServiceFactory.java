// Stand-in for Stripe identity's NetworkingService factory: each get() makes a NetworkingService.
package com.stripe.android.identity.networking;

import android.content.Context;

import com.stripe.android.core.networking.NetworkClient;
import com.stripe.android.identity.utils.ImageTools;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkingServiceFactory {
    public static Factory<NetworkingService> create(Provider<NetworkClient> networkClientProvider,
            Provider<ImageTools> imageToolsProvider, Provider<Context> contextProvider) {
        // Providers are ignored, unlike Dagger's factory, which uses them.
        return NetworkingService::new;
    }
}
