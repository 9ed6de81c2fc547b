/*
 * Supplies the MlModelLoader through a stateless factory whose single instance is held in
 * InstanceHolder and is created on first use. get() delegates to
 * IdentityProvidersModule.Companion.
 */
package com.stripe.android.identity.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MlModelLoaderProvider implements Factory<com.stripe.android.mlcore.base.MlModelLoader> {
  @Override
  public com.stripe.android.mlcore.base.MlModelLoader get() {
    return provideMlModelLoader();
  }

  public static MlModelLoaderProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static com.stripe.android.mlcore.base.MlModelLoader provideMlModelLoader() {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so no
    // caller receives a null loader.
    return Preconditions.checkNotNullFromProvides(IdentityProvidersModule.Companion.provideMlModelLoader());
  }

  private static final class InstanceHolder {
    private static final MlModelLoaderProvider INSTANCE = new MlModelLoaderProvider();
  }
}
