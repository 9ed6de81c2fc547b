// Stand-in for Stripe identity's IdentityProvidersModule: its Companion provides a coroutine scope on the IO
// dispatcher, an ML model loader and a network client.
package com.stripe.android.identity.injection;

import com.stripe.android.core.networking.NetworkClient;
import com.stripe.android.mlcore.base.MlModelLoader;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public abstract class IdentityProvidersModule {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public CoroutineScope provideCoroutineScope() {
            return CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        }

        public MlModelLoader provideMlModelLoader() {
            return new MlModelLoader();
        }

        public NetworkClient provideNetworkClient() {
            return new NetworkClient();
        }
    }
}
