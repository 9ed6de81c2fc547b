// Stand-in for Stripe identity's NetworkingRepository factory: each get() makes a NetworkingRepository.
package com.stripe.android.identity.networking;

import com.stripe.android.identity.utils.ImageTools;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkingRepositoryFactory {
    public static Factory<NetworkingRepository> create(Provider<NetworkingService> networkingServiceProvider,
            Provider<ImageTools> imageToolsProvider) {
        // Both providers go unused; a Dagger-generated factory builds from their get() values.
        return NetworkingRepository::new;
    }
}
