/*
 * Defines a component that injects an IdentityActivity, and its builder, which must receive a
 * Context before build() is called.
 */
package com.stripe.android.identity.injection;

import android.content.Context;

import com.stripe.android.identity.IdentityActivity;

public interface IdentityComponent {
    /**
    * Used to create identity component
     */
    interface IdentityComponentBuilder {
        IdentityComponentBuilder context(final Context context);

        IdentityComponent build();
    }

    void inject(IdentityActivity identityActivity);
}
