// Stand-in for Stripe core's io context factory: the IO dispatcher.
package com.stripe.android.core.injection;

import dagger.internal.Factory;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;

public final class IoContextFactory {
    public static Factory<CoroutineContext> create(CoroutineContextModule module) {
        return Dispatchers::getIO;
    }
}
