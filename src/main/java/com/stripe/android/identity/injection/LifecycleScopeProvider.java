/*
 * Supplies a CoroutineScope through a stateless factory whose one instance lives in InstanceHolder
 * and is created when create() first touches it. get() delegates to
 * IdentityProvidersModule.Companion.
 */
package com.stripe.android.identity.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class LifecycleScopeProvider implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideCoroutineScope();
  }

  public static LifecycleScopeProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideCoroutineScope() {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so get()
    // never returns a null scope.
    return Preconditions.checkNotNullFromProvides(IdentityProvidersModule.Companion.provideCoroutineScope());
  }

  private static final class InstanceHolder {
    private static final LifecycleScopeProvider INSTANCE = new LifecycleScopeProvider();
  }
}
