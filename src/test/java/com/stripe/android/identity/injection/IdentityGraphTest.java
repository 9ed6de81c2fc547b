/*
 * Builds both injection graphs (V1 and V2) from the application context and injects a bare
 * IdentityActivity. The activity's provider then hands out ViewModelComponent builders, and the
 * inputs helper fills those builders. Leaving out one input by index lets each test make build
 * fail with that input's type named. The tests also pin scoping: some objects are shared across
 * components of one graph, some are held once per component, and some are new on every call.
 */
package com.stripe.android.identity.injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import androidx.lifecycle.b1;

import com.stripe.android.camera.CameraConfig;
import com.stripe.android.camera.CameraOptions;
import com.stripe.android.identity.IdentityActivity;
import com.stripe.android.identity.IdentityConfig;
import com.stripe.android.identity.IdentityDependencies;
import com.stripe.android.identity.IdentityVerificationSheetContract;

import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The identity graph (V1 and V2) as a host uses it: build, inject the activity, build view-model subgraphs. */
@RunWith(RobolectricTestRunner.class)
public class IdentityGraphTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private IdentityActivity injected(boolean v2) {
        IdentityActivity activity = new IdentityActivity();
        if (v2) {
            IdentityInjectionModuleV2.builder().context(context).build().inject(activity);
        } else {
            IdentityInjectionModule.builder().context(context).build().inject(activity);
        }
        return activity;
    }

    /** Sets the six inputs, leaving out the one at index skip (-1 for none). */
    private static ViewModelComponent.ViewModelComponentBuilder inputs(ViewModelComponent.ViewModelComponentBuilder builder, int skip) {
        // The skip indexes 0–5 follow the order of the names array in
        // viewModelBuildNamesTheMissingInput, which pairs each skip with its expected message.
        if (skip != 0) builder.args(new IdentityVerificationSheetContract.Args());
        if (skip != 1) builder.cameraOptions(new CameraOptions());
        if (skip != 2) builder.cameraConfig(new CameraConfig());
        if (skip != 3) builder.dependencies(new IdentityDependencies());
        if (skip != 4) builder.viewModelFactory(new b1.b() { });
        if (skip != 5) builder.config(new IdentityConfig());
        return builder;
    }

    @Test
    public void buildWithoutAContextNamesIt() {
        // Both graph builders refuse to build without a context, and the message carries the fully
        // qualified type name.
        IllegalStateException v1 = assertThrows(IllegalStateException.class, () -> IdentityInjectionModule.builder().build());
        IllegalStateException v2 = assertThrows(IllegalStateException.class, () -> IdentityInjectionModuleV2.builder().build());
        assertEquals("android.content.Context must be set", v1.getMessage());
        assertEquals(v1.getMessage(), v2.getMessage());
    }

    @Test
    public void injectSetsTheActivitysThreeFields() {
        // Every test runs once for V1 and once for V2, each on a fresh activity.
        for (boolean v2 : new boolean[] {false, true}) {
            IdentityActivity activity = injected(v2);
            // ioContext must be the very IO dispatcher instance, and uiContext must be a different
            // object.
            assertSame(Dispatchers.getIO(), activity.ioContext);
            assertNotNull(activity.uiContext);
            assertNotSame(activity.ioContext, activity.uiContext);
            // With all six inputs set (skip -1), build succeeds; this is the third injected field
            // at work.
            assertNotNull(inputs(activity.viewModelComponentBuilderProvider.get(), -1).build());
        }
    }

    @Test
    public void viewModelBuildNamesTheMissingInput() {
        // The messages use dotted names for nested types rather than "$", each followed by " must
        // be set".
        String[] names = {"com.stripe.android.identity.IdentityVerificationSheetContract.Args",
                "com.stripe.android.camera.CameraOptions", "com.stripe.android.camera.CameraConfig",
                "com.stripe.android.identity.IdentityDependencies", "androidx.lifecycle.b1.b",
                "com.stripe.android.identity.IdentityConfig"};
        for (boolean v2 : new boolean[] {false, true}) {
            IdentityActivity activity = injected(v2);
            for (int skip = 0; skip < names.length; skip++) {
                // This takes one builder from the provider per round; if rounds shared a builder,
                // inputs set in an earlier round would fill the skipped one and build would not
                // throw.
                ViewModelComponent.ViewModelComponentBuilder builder = inputs(activity.viewModelComponentBuilderProvider.get(), skip);
                IllegalStateException e = assertThrows(IllegalStateException.class, builder::build);
                assertEquals(names[skip] + " must be set", e.getMessage());
            }
        }
    }

    @Test
    public void sharedObjectsAreOneInstanceAndEachSubgraphHasItsOwnAnalytics() {
        for (boolean v2 : new boolean[] {false, true}) {
            IdentityActivity activity = injected(v2);
            IdentityVerificationSheetContract.Args args = new IdentityVerificationSheetContract.Args();
            // Args is skipped by the helper and then set explicitly, so the test can check the
            // component returns that exact instance.
            ViewModelComponent component = inputs(activity.viewModelComponentBuilderProvider.get(), 0).args(args).build();
            assertSame(args, component.getArgs());
            // Repeat calls within one component return the same networking, image, model-loader
            // and analytics objects.
            assertSame(component.getNetworkingService(), component.getNetworkingService());
            assertSame(component.getNetworkingRepository(), component.getNetworkingRepository());
            assertSame(component.getImageTools(), component.getImageTools());
            assertSame(component.getMlModelLoader(), component.getMlModelLoader());
            assertSame(component.getAnalyticsTracker(), component.getAnalyticsTracker());
            assertSame(component.getAnalyticsRequestFactory(), component.getAnalyticsRequestFactory());
            // The document helper is the exception: each call returns a new object.
            assertNotSame(component.getDocumentHelper(), component.getDocumentHelper());
            assertNotNull(component.getCameraViewModelFactory());
            assertNotNull(component.getIdentityViewModelFactory());

            ViewModelComponent second = inputs(activity.viewModelComponentBuilderProvider.get(), -1).build();
            // A second component from the same activity gets its own analytics tracker and request
            // factory.
            assertNotSame(component.getAnalyticsTracker(), second.getAnalyticsTracker());
            assertNotSame(component.getAnalyticsRequestFactory(), second.getAnalyticsRequestFactory());
            // The networking service and image tools are the same across both components, so they
            // are held by the graph rather than by each component.
            assertSame(component.getNetworkingService(), second.getNetworkingService());
            assertSame(component.getImageTools(), second.getImageTools());
        }
    }
}
