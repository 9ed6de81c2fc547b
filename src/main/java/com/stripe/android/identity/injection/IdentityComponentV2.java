/*
 * Defines a component contract that injects an IdentityActivity, plus a builder that takes a
 * Context and then builds the component.
 */
package com.stripe.android.identity.injection;

import android.content.Context;

import com.stripe.android.identity.IdentityActivity;

public interface IdentityComponentV2 {
    /**
    * Used to create identity component
     */
    interface IdentityComponentBuilderV2Base {
        IdentityComponentBuilderV2Base context(final Context context);

        IdentityComponentV2 build();
    }

    void inject(IdentityActivity identityActivity);
}
