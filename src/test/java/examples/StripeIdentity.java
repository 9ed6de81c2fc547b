/*
 * Builds the identity dependency graph from the Robolectric application, injects a directly
 * constructed activity, and builds view-model subgraphs from the injected builder provider. It
 * prints what a subgraph hands out and compares the networking service by reference, within one
 * subgraph and across two. It ends with a build given no inputs, which is expected to throw
 * IllegalStateException.
 */
package examples;

import androidx.lifecycle.b1;

import com.stripe.android.camera.CameraConfig;
import com.stripe.android.camera.CameraOptions;
import com.stripe.android.identity.IdentityActivity;
import com.stripe.android.identity.IdentityConfig;
import com.stripe.android.identity.IdentityDependencies;
import com.stripe.android.identity.IdentityVerificationSheetContract;
import com.stripe.android.identity.injection.IdentityComponent;
import com.stripe.android.identity.injection.IdentityInjectionModule;
import com.stripe.android.identity.injection.ViewModelComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Stripe identity wiring (com/stripe): builds the identity graph from a context, injects an
 * IdentityActivity, and builds a view-model subgraph from the activity's builder provider.
 */
@RunWith(RobolectricTestRunner.class)
public class StripeIdentity {
    /** A view-model subgraph from the activity's builder provider, with its six inputs. */
    private static ViewModelComponent subgraph(IdentityActivity activity) {
        // Takes a builder from the provider on every call and sets all six inputs. b1.b declares
        // no methods, so an empty anonymous class is enough for the factory input.
        return activity.viewModelComponentBuilderProvider.get()
                .args(new IdentityVerificationSheetContract.Args()).cameraOptions(new CameraOptions())
                .cameraConfig(new CameraConfig()).dependencies(new IdentityDependencies())
                .viewModelFactory(new b1.b() { }).config(new IdentityConfig()).build();
    }

    @Test
    public void run() {
        IdentityComponent component = IdentityInjectionModule.builder().context(RuntimeEnvironment.getApplication()).build();
        // The activity is made with new, not launched, so only its injected fields are used.
        IdentityActivity activity = new IdentityActivity();
        component.inject(activity);
        System.out.println("Injected the activity: io context " + activity.ioContext + ", ui context "
                + activity.uiContext + ", view-model builder provider " + activity.viewModelComponentBuilderProvider);
        ViewModelComponent viewModels = subgraph(activity);
        System.out.println("View-model subgraph:");
        System.out.println("  networking service " + viewModels.getNetworkingService()
                + " (same on each call: " + (viewModels.getNetworkingService() == viewModels.getNetworkingService()) + ")");
        System.out.println("  networking repository " + viewModels.getNetworkingRepository());
        System.out.println("  image tools " + viewModels.getImageTools() + ", ML model loader " + viewModels.getMlModelLoader());
        System.out.println("  analytics coordinator " + viewModels.getAnalyticsTracker() + ", error reporter "
                + viewModels.getAnalyticsRequestFactory());
        System.out.println("  document helpers " + viewModels.getDocumentHelper() + " and " + viewModels.getDocumentHelper()
                + " (a new one per call)");
        System.out.println("  view-model factories " + viewModels.getCameraViewModelFactory() + ", "
                + viewModels.getIdentityViewModelFactory());
        ViewModelComponent other = subgraph(activity);
        // A second builder yields this subgraph; the comparison shows whether it shares the first
        // subgraph's networking service.
        System.out.println("A second subgraph: its own analytics coordinator " + other.getAnalyticsTracker()
                + ", the same networking service: " + (other.getNetworkingService() == viewModels.getNetworkingService()));
        try {
            // If build throws IllegalStateException its message is printed. Any other exception
            // fails the test, and no exception prints nothing.
            activity.viewModelComponentBuilderProvider.get().build();
        } catch (IllegalStateException e) {
            System.out.println("A subgraph built with no inputs: " + e.getMessage());
        }
    }
}
