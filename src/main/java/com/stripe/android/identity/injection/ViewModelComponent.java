/*
 * Declares what a view-model level component exposes, namely the arguments, the ML model loader,
 * analytics objects, networking, image and document helpers, and two view-model factories,
 * together with the builder that creates such a component.
 */
package com.stripe.android.identity.injection;

import androidx.lifecycle.b1;

import com.stripe.android.identity.IdentityVerificationSheetContract;

public interface ViewModelComponent {

    com.stripe.android.mlcore.base.MlModelLoader getMlModelLoader();

    /**
     * Returns an ErrorReporter. In the implementations shown it is cached per component and built
     * on that component's AnalyticsCoordinator.
     */
    com.stripe.android.identity.analytics.ErrorReporter getAnalyticsRequestFactory();

    IdentityVerificationSheetContract.Args getArgs();

    com.stripe.android.identity.analytics.AnalyticsCoordinator getAnalyticsTracker();

    com.stripe.android.identity.networking.NetworkingService getNetworkingService();

    com.stripe.android.identity.networking.NetworkingRepository getNetworkingRepository();

    com.stripe.android.identity.utils.DocumentHelper getDocumentHelper();

    com.stripe.android.identity.utils.ImageTools getImageTools();

    com.stripe.android.identity.viewmodel.CameraViewModel.Factory getCameraViewModelFactory();

    com.stripe.android.identity.viewmodel.IdentityViewModel.Factory getIdentityViewModelFactory();

    /**
     * The implementations shown reject null in every setter and need all six setters called before
     * build(), which otherwise throws IllegalStateException.
     */
    interface ViewModelComponentBuilder {
        ViewModelComponentBuilder args(IdentityVerificationSheetContract.Args args);

        ViewModelComponentBuilder cameraOptions(com.stripe.android.camera.CameraOptions options);

        ViewModelComponentBuilder cameraConfig(com.stripe.android.camera.CameraConfig config);

        ViewModelComponentBuilder dependencies(com.stripe.android.identity.IdentityDependencies dependencies);

        ViewModelComponentBuilder viewModelFactory(b1.b viewModelFactory);

        ViewModelComponentBuilder config(com.stripe.android.identity.IdentityConfig config);

        ViewModelComponent build();
    }
}
