// Stand-in for Stripe core's ui context factory: a dispatcher on Android's main looper.
package com.stripe.android.core.injection;

import android.os.Handler;
import android.os.Looper;

import dagger.internal.Factory;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorsKt;

public final class UiContextFactory {
    public static Factory<CoroutineContext> create(CoroutineContextModule module) {
        return () -> ExecutorsKt.from(new Handler(Looper.getMainLooper())::post);
    }
}
