// Stand-in for Stripe identity's IdentityActivity (Stripe's identity SDK is not served as a jar): a
// plain holder of the three fields that its injector sets. In Kotlin, as it names the project's
// ViewModelComponent, which the stand-ins' javac pass does not see.
package com.stripe.android.identity

import com.stripe.android.identity.injection.ViewModelComponent
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext

open class IdentityActivity {
    @JvmField var viewModelComponentBuilderProvider: Provider<ViewModelComponent.ViewModelComponentBuilder>? = null
    @JvmField var ioContext: CoroutineContext? = null
    @JvmField var uiContext: CoroutineContext? = null
}
