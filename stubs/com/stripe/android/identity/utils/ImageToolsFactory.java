// Stand-in for Stripe identity's ImageTools factory: each get() makes an ImageTools.
package com.stripe.android.identity.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageToolsFactory {
    public static Factory<ImageTools> create(Provider<Context> contextProvider) {
        // The context provider goes unused; a Dagger-generated factory builds from its get()
        // value.
        return ImageTools::new;
    }
}
