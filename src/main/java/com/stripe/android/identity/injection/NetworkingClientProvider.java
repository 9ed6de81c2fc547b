/*
 * Supplies a NetworkClient through a stateless factory whose single instance sits in
 * InstanceHolder and is created on first use. get() delegates to
 * IdentityProvidersModule.Companion.
 */
package com.stripe.android.identity.injection;

import com.stripe.android.core.networking.NetworkClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkingClientProvider implements Factory<NetworkClient> {
  @Override
  public NetworkClient get() {
    return provideNetworkClient();
  }

  public static NetworkingClientProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static NetworkClient provideNetworkClient() {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so get()
    // never returns null.
    return Preconditions.checkNotNullFromProvides(IdentityProvidersModule.Companion.provideNetworkClient());
  }

  private static final class InstanceHolder {
    private static final NetworkingClientProvider INSTANCE = new NetworkingClientProvider();
  }
}
