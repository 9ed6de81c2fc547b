// Stand-in for Stripe identity's members injector of IdentityActivity: sets the activity's three
// fields.
package com.stripe.android.identity

import com.stripe.android.identity.injection.ViewModelComponent
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext

/**
 * Unlike a Dagger-generated members injector, this object has no create factory and no
 * injectMembers, and callers use only its three static setters.
 */
object IdentityActivityInjector {
    @JvmStatic
    fun injectViewModelComponentBuilderProvider(
        instance: IdentityActivity,
        viewModelComponentBuilderProvider: Provider<ViewModelComponent.ViewModelComponentBuilder>,
    ) {
        instance.viewModelComponentBuilderProvider = viewModelComponentBuilderProvider
    }

    @JvmStatic
    fun injectIoContext(instance: IdentityActivity, ioContext: CoroutineContext) {
        instance.ioContext = ioContext
    }

    @JvmStatic
    fun injectUiContext(instance: IdentityActivity, uiContext: CoroutineContext) {
        instance.uiContext = uiContext
    }
}
