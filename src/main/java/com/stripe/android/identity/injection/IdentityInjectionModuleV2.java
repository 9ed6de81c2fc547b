/*
 * Wires a parent component and view-model child components by hand with Dagger runtime helpers.
 * builder() yields a builder that needs a Context, and its build() creates an
 * IdentityComponentImplV2 whose initialize() prepares cached providers for the IO and UI contexts,
 * the coroutine scope, the ML model loader, the network client, ImageTools, NetworkingService and
 * NetworkingRepository. inject() passes an IdentityActivity a provider of view-model builders
 * along with the two coroutine contexts. A builder from that provider, given all six inputs,
 * creates a ViewModelComponentImplV2 that reuses the parent's cached objects and caches its own
 * AnalyticsCoordinator.
 */
package com.stripe.android.identity.injection;

import android.content.Context;

import androidx.lifecycle.b1;

import com.stripe.android.identity.IdentityActivity;
import com.stripe.android.identity.IdentityVerificationSheetContract;
import com.stripe.android.identity.analytics.AnalyticsCoordinatorFactory;
import com.stripe.android.identity.analytics.AnalyticsFactory;
import com.stripe.android.identity.analytics.ErrorReporterFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

/**
 * Component wiring for {@link IdentityActivity} and its view-model subcomponent.
 */
public abstract class IdentityInjectionModuleV2 {

  /**
   * Returns a new, empty builder on each call.
   */
  public static IdentityComponentV2.IdentityComponentBuilderV2Base builder() {
    return new IdentityComponentBuilderV2();
  }
  private static final class IdentityComponentBuilderV2 implements IdentityComponentV2.IdentityComponentBuilderV2Base {
    /**
     * Null until context() runs, and build() rejects a builder left in that state.
     */
    private Context context;

    @Override
    public IdentityComponentBuilderV2 context(Context context) {
      // checkNotNull throws NullPointerException right away on a null Context.
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public IdentityComponentV2 build() {
      // Throws IllegalStateException naming Context when context() was skipped.
      Preconditions.checkBuilderRequirement(context, Context.class);
      // Each component gets its own CoroutineContextModule, so the context providers derived from
      // it are not shared with other components.
      return new IdentityComponentImplV2(new com.stripe.android.core.injection.CoroutineContextModule(), context);
    }
  }

  /**
   * Parent graph. Providers wrapped in DoubleCheck.provider return their first result forever
   * after, so within this component each of those objects exists once, and separate components
   * never share them.
   */
  private static final class IdentityComponentImplV2 implements IdentityComponentV2 {
    /**
     * Captured by the anonymous builder provider, so each view-model builder receives this
     * component as its parent.
     */
    private final IdentityComponentImplV2 self = this;

    private Provider<kotlin.coroutines.CoroutineContext> ioContextProvider;

    private Provider<kotlin.coroutines.CoroutineContext> uiContextProvider;

    private Provider<ViewModelComponent.ViewModelComponentBuilder> viewModelComponentBuilderProvider;

    private Provider<CoroutineScope> coroutineScopeProvider;

    private Provider<com.stripe.android.mlcore.base.MlModelLoader> mlModelLoaderProvider;

    /**
     * Raw factory that makes a new NetworkingService per get(). It is read only to build the
     * cached networkingServiceProvider.
     */
    private Provider<com.stripe.android.identity.networking.NetworkingService> networkingServiceFactory;

    private Provider<com.stripe.android.identity.networking.NetworkingService> networkingServiceProvider;

    private Provider<com.stripe.android.core.networking.NetworkClient> networkingClientProvider;

    /**
     * Raw ImageTools factory, read only to build the cached utilsProvider that consumers use.
     */
    private Provider<com.stripe.android.identity.utils.ImageTools> utilsHelper;

    private Provider<com.stripe.android.identity.utils.ImageTools> utilsProvider;

    /**
     * Raw repository factory, read only to build the cached networkingRepositoryProvider.
     */
    private Provider<com.stripe.android.identity.networking.NetworkingRepository> networkingRepository;

    private Provider<com.stripe.android.identity.networking.NetworkingRepository> networkingRepositoryProvider;

    /**
     * Always yields the Context given to build(). Child components pass it to the analytics
     * coordinator factory.
     */
    private Provider<Context> contextProvider;

    /**
     * Plain Context, read through context() when a child builds an IdentityScanStateProvider.
     */
    private final Context context;

    private final Context context() {
      return this.context;
    }

    @SuppressWarnings("unchecked")
    private void initialize(final com.stripe.android.core.injection.CoroutineContextModule coreModule, final Context context) {
      // Deliberately uncached: every get() produces a new builder, and so in the end a separate
      // child component with its own coordinator.
      this.viewModelComponentBuilderProvider = new Provider<ViewModelComponent.ViewModelComponentBuilder>() {
        @Override
        public ViewModelComponent.ViewModelComponentBuilder get() {
          return new ViewModelComponentBuilderV2(IdentityComponentImplV2.this.self);
        }
      };
      // Caching the contexts means every inject() on this component hands out the same IO and UI
      // context objects.
      this.ioContextProvider = DoubleCheck.provider(com.stripe.android.core.injection.IoContextFactory.create(coreModule));
      this.uiContextProvider = DoubleCheck.provider(com.stripe.android.core.injection.UiContextFactory.create(coreModule));
      this.contextProvider = InstanceFactory.create(context);
      // The three module-backed factories are shared holders, and DoubleCheck makes the objects
      // they return single per component.
      this.coroutineScopeProvider = DoubleCheck.provider(LifecycleScopeProvider.create());
      this.mlModelLoaderProvider = DoubleCheck.provider(MlModelLoaderProvider.create());
      this.networkingClientProvider = DoubleCheck.provider(NetworkingClientProvider.create());
      this.utilsHelper = com.stripe.android.identity.utils.ImageToolsFactory.create(contextProvider);
      this.utilsProvider = DoubleCheck.provider(this.utilsHelper);
      this.networkingServiceFactory = com.stripe.android.identity.networking.NetworkingServiceFactory.create(networkingClientProvider, utilsProvider, contextProvider);
      this.networkingServiceProvider = DoubleCheck.provider(this.networkingServiceFactory);
      this.networkingRepository = com.stripe.android.identity.networking.NetworkingRepositoryFactory.create(networkingServiceProvider, utilsProvider);
      this.networkingRepositoryProvider = DoubleCheck.provider(this.networkingRepository);
    }

    private IdentityActivity injectIdentityActivity(IdentityActivity instance) {
      // Passes the provider rather than a built builder, letting the activity request builders at
      // any later point.
      com.stripe.android.identity.IdentityActivityInjector.injectViewModelComponentBuilderProvider(instance, viewModelComponentBuilderProvider);
      // The first get() on each context provider creates and caches the value, and later
      // injections reuse it.
      com.stripe.android.identity.IdentityActivityInjector.injectIoContext(instance, ioContextProvider.get());
      com.stripe.android.identity.IdentityActivityInjector.injectUiContext(instance, uiContextProvider.get());
      return instance;
    }

    private IdentityComponentImplV2(final com.stripe.android.core.injection.CoroutineContextModule coreModule, Context context) {
      // Assigned before initialize, so context() already returns it when children call it.
      this.context = context;
      initialize(coreModule, context);
    }

    @Override
    public void inject(final IdentityActivity identityActivity) {
      injectIdentityActivity(identityActivity);
    }
  }

  /**
   * Gathers six non-null inputs for one child component. Setters return this, and build() checks
   * that every one was supplied.
   */
  private static final class ViewModelComponentBuilderV2 implements ViewModelComponent.ViewModelComponentBuilder {
    private IdentityVerificationSheetContract.Args args;

    private com.stripe.android.camera.CameraOptions cameraOptions;

    private com.stripe.android.camera.CameraConfig cameraConfig;

    private com.stripe.android.identity.IdentityDependencies dependencies;

    private b1.b viewModelFactory;

    private com.stripe.android.identity.IdentityConfig config;

    /**
     * Parent handed over by the builder provider. All children built from it share that parent's
     * cached objects.
     */
    private final IdentityComponentImplV2 parent;

    private ViewModelComponentBuilderV2(IdentityComponentImplV2 parent) {
      this.parent = parent;
    }

    @Override
    public ViewModelComponentBuilderV2 args(IdentityVerificationSheetContract.Args args) {
      this.args = Preconditions.checkNotNull(args);
      return this;
    }

    @Override
    public ViewModelComponentBuilderV2 cameraConfig(com.stripe.android.camera.CameraConfig cameraConfig) {
      this.cameraConfig = Preconditions.checkNotNull(cameraConfig);
      return this;
    }

    @Override
    public ViewModelComponentBuilderV2 cameraOptions(com.stripe.android.camera.CameraOptions cameraOptions) {
      this.cameraOptions = Preconditions.checkNotNull(cameraOptions);
      return this;
    }

    @Override
    public ViewModelComponentBuilderV2 config(com.stripe.android.identity.IdentityConfig config) {
      this.config = Preconditions.checkNotNull(config);
      return this;
    }

    @Override
    public ViewModelComponentBuilderV2 dependencies(com.stripe.android.identity.IdentityDependencies dependencies) {
      this.dependencies = Preconditions.checkNotNull(dependencies);
      return this;
    }

    @Override
    public ViewModelComponentBuilderV2 viewModelFactory(b1.b viewModelFactory) {
      this.viewModelFactory = Preconditions.checkNotNull(viewModelFactory);
      return this;
    }

    @Override
    public ViewModelComponent build() {
      // The checks run in a fixed order and each throws IllegalStateException naming the first
      // unset type: if only viewModelFactory and config are missing, the message names b1.b.
      Preconditions.checkBuilderRequirement(args, IdentityVerificationSheetContract.Args.class);
      Preconditions.checkBuilderRequirement(cameraOptions, com.stripe.android.camera.CameraOptions.class);
      Preconditions.checkBuilderRequirement(cameraConfig, com.stripe.android.camera.CameraConfig.class);
      Preconditions.checkBuilderRequirement(dependencies, com.stripe.android.identity.IdentityDependencies.class);
      Preconditions.checkBuilderRequirement(viewModelFactory, b1.b.class);
      Preconditions.checkBuilderRequirement(config, com.stripe.android.identity.IdentityConfig.class);
      // Giving the child parent lets it read the parent's cached networking, ImageTools and ML
      // loader providers instead of building its own.
      return new ViewModelComponentImplV2(parent, args, cameraOptions, cameraConfig, dependencies, viewModelFactory, config);
    }
  }

  /**
   * Child graph. It caches its own AnalyticsCoordinator, Analytics and ErrorReporter, and fetches
   * everything else from parent, so sibling children share networking but not analytics.
   */
  private static final class ViewModelComponentImplV2 implements ViewModelComponent {
    private final ViewModelComponentImplV2 self = this;
    private final IdentityComponentImplV2 parent;
    /**
     * getArgs() hands out this object directly, and argsProvider wraps the same reference.
     */
    private final IdentityVerificationSheetContract.Args args;


    /**
     * One coordinator per child, used by Analytics, ErrorReporter, every
     * IdentityAnalyticsRequestFactory and both view-model factories of this child.
     */
    private Provider<com.stripe.android.identity.analytics.AnalyticsCoordinator> analyticsCoordinatorProvider;

    private Provider<com.stripe.android.identity.analytics.Analytics> analyticsProvider;

    private Provider<com.stripe.android.identity.analytics.ErrorReporter> errorReporterProvider;

    private Provider<IdentityVerificationSheetContract.Args> argsProvider;

    @SuppressWarnings("unchecked")
    private void initialize(final IdentityVerificationSheetContract.Args args,
        final com.stripe.android.camera.CameraOptions cameraOptions, final com.stripe.android.camera.CameraConfig cameraConfig,
        final com.stripe.android.identity.IdentityDependencies dependencies, final b1.b viewModelFactory,
        final com.stripe.android.identity.IdentityConfig config) {
      // The args wrapper has to exist first, since the coordinator factory on the next line takes
      // it.
      this.argsProvider = InstanceFactory.create(args);
      // Dereferences parent, so parent has to be assigned before initialize is called, as the
      // constructor does.
      this.analyticsCoordinatorProvider = DoubleCheck.provider(AnalyticsCoordinatorFactory.create(parent.contextProvider, this.argsProvider, parent.networkingServiceProvider, parent.coroutineScopeProvider));
      // Both are cached and both are built over the single cached coordinator.
      this.analyticsProvider = DoubleCheck.provider(AnalyticsFactory.create(this.analyticsCoordinatorProvider));
      this.errorReporterProvider = DoubleCheck.provider(ErrorReporterFactory.create(this.analyticsCoordinatorProvider));
    }

    /**
     * Fresh request factory per call, always wrapping this child's cached coordinator.
     */
    private com.stripe.android.identity.analytics.IdentityAnalyticsRequestFactory getIdentityAnalyticsRequestFactory() {
      return new com.stripe.android.identity.analytics.IdentityAnalyticsRequestFactory(analyticsCoordinatorProvider.get());
    }

    private com.stripe.android.identity.states.IdentityScanStateProvider getIdentityScanStateProvider() {
      // Takes the parent's plain Context field, and a new scan state provider is made on every
      // call.
      return new com.stripe.android.identity.states.IdentityScanStateProvider(this.parent.context());
    }

    @Override
    public com.stripe.android.mlcore.base.MlModelLoader getMlModelLoader() {
      return parent.mlModelLoaderProvider.get();
    }

    @Override
    public com.stripe.android.identity.analytics.ErrorReporter getAnalyticsRequestFactory() {
      // Hands back this child's cached ErrorReporter, built from the shared coordinator on the
      // first call.
      return errorReporterProvider.get();
    }

    @Override
    public IdentityVerificationSheetContract.Args getArgs() {
      return this.args;
    }

    @Override
    public com.stripe.android.identity.analytics.AnalyticsCoordinator getAnalyticsTracker() {
      return analyticsCoordinatorProvider.get();
    }

    @Override
    public com.stripe.android.identity.networking.NetworkingRepository getNetworkingRepository() {
      // Resolved on the parent, so all children of one parent component get the same repository.
      return parent.networkingRepositoryProvider.get();
    }

    @Override
    public com.stripe.android.identity.networking.NetworkingService getNetworkingService() {
      return parent.networkingServiceProvider.get();
    }

    @Override
    public com.stripe.android.identity.utils.DocumentHelper getDocumentHelper() {
      // A new DocumentHelper per call, each around the parent's single ImageTools.
      return new com.stripe.android.identity.utils.DocumentHelper(parent.utilsProvider.get());
    }

    @Override
    public com.stripe.android.identity.utils.ImageTools getImageTools() {
      return parent.utilsProvider.get();
    }

    @Override
    public com.stripe.android.identity.viewmodel.CameraViewModel.Factory getCameraViewModelFactory() {
      // A new factory per call, combining fresh request and scan state objects with this child's
      // cached Analytics and coordinator.
      return new com.stripe.android.identity.viewmodel.CameraViewModel.Factory(getIdentityAnalyticsRequestFactory(), getIdentityScanStateProvider(), analyticsProvider.get(), analyticsCoordinatorProvider.get());
    }

    @Override
    public com.stripe.android.identity.viewmodel.IdentityViewModel.Factory getIdentityViewModelFactory() {
      // Same composition as the camera factory: new factory, fresh request factory and scan state
      // provider, and this child's cached analytics objects.
      return new com.stripe.android.identity.viewmodel.IdentityViewModel.Factory(getIdentityAnalyticsRequestFactory(), getIdentityScanStateProvider(), analyticsProvider.get(), analyticsCoordinatorProvider.get());
    }

    private ViewModelComponentImplV2(IdentityComponentImplV2 parent, IdentityVerificationSheetContract.Args args,
        com.stripe.android.camera.CameraOptions cameraOptions, com.stripe.android.camera.CameraConfig cameraConfig,
        com.stripe.android.identity.IdentityDependencies dependencies, b1.b viewModelFactory,
        com.stripe.android.identity.IdentityConfig config) {
      // Set first because initialize reads parent's providers.
      this.parent = parent;
      this.args = args;

      initialize(args, cameraOptions, cameraConfig, dependencies, viewModelFactory, config);
    }
  }
}
