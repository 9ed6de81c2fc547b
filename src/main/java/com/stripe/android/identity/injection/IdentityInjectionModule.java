/*
 * Wires a two-level object graph by hand with Dagger runtime helpers. builder() returns a builder
 * that needs a Context, and its build() creates an IdentityComponentImpl whose initialize() sets
 * up cached providers for the coroutine contexts, the coroutine scope, the ML model loader, the
 * network client, ImageTools, NetworkingService and NetworkingRepository. inject() gives an
 * IdentityActivity a provider of view-model builders, plus the IO and UI contexts. Each such
 * builder, once all six inputs are set, creates a ViewModelComponentImpl that reads the parent's
 * cached providers and adds an AnalyticsCoordinator cached for itself alone.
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
public abstract class IdentityInjectionModule {

  /**
   * Each call returns a fresh builder, and builders share no state until build() creates a
   * component.
   */
  public static IdentityComponent.IdentityComponentBuilder builder() {
    return new IdentityComponentBuilder();
  }
  private static final class IdentityComponentBuilder implements IdentityComponent.IdentityComponentBuilder {
    /**
     * Stays null until context() is called. build() refuses to go on while it is null.
     */
    private Context context;

    @Override
    public IdentityComponentBuilder context(Context context) {
      // checkNotNull throws NullPointerException on a null argument, so a null Context fails here
      // instead of in build().
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public IdentityComponent build() {
      // Throws IllegalStateException naming Context if context() was never called.
      Preconditions.checkBuilderRequirement(context, Context.class);
      // A new CoroutineContextModule is made for each component, so the IO and UI context
      // providers built from it belong to this component alone.
      return new IdentityComponentImpl(new com.stripe.android.core.injection.CoroutineContextModule(), context);
    }
  }

  /**
   * Holds the parent-level providers. Each provider wrapped by DoubleCheck.provider keeps its
   * first result, so every consumer within one component gets the same object, while two
   * components built separately share none of them.
   */
  private static final class IdentityComponentImpl implements IdentityComponent {
    /**
     * The anonymous builder provider captures this reference, so every view-model builder points
     * back to this component.
     */
    private final IdentityComponentImpl self = this;

    private Provider<kotlin.coroutines.CoroutineContext> ioContextProvider;

    private Provider<kotlin.coroutines.CoroutineContext> uiContextProvider;

    private Provider<ViewModelComponent.ViewModelComponentBuilder> viewModelComponentBuilderProvider;

    private Provider<CoroutineScope> coroutineScopeProvider;

    private Provider<com.stripe.android.mlcore.base.MlModelLoader> mlModelLoaderProvider;

    /**
     * Unwrapped factory that builds a new NetworkingService on each get(). Its only use is as the
     * input to networkingServiceProvider, which caches.
     */
    private Provider<com.stripe.android.identity.networking.NetworkingService> networkingServiceFactory;

    private Provider<com.stripe.android.identity.networking.NetworkingService> networkingServiceProvider;

    private Provider<com.stripe.android.core.networking.NetworkClient> networkingClientProvider;

    /**
     * Unwrapped ImageTools factory. Its only use is as the input to the cached utilsProvider,
     * which every consumer reads.
     */
    private Provider<com.stripe.android.identity.utils.ImageTools> utilsHelper;

    private Provider<com.stripe.android.identity.utils.ImageTools> utilsProvider;

    /**
     * Unwrapped repository factory. Its only use is as the input to the cached
     * networkingRepositoryProvider.
     */
    private Provider<com.stripe.android.identity.networking.NetworkingRepository> networkingRepository;

    private Provider<com.stripe.android.identity.networking.NetworkingRepository> networkingRepositoryProvider;

    /**
     * Returns the Context passed to build(). View-model components read it to build their
     * analytics coordinator.
     */
    private Provider<Context> contextProvider;

    /**
     * Raw Context, read through context() when a view-model component creates an
     * IdentityScanStateProvider.
     */
    private final Context context;

    private final Context context() {
      return this.context;
    }

    @SuppressWarnings("unchecked")
    private void initialize(final com.stripe.android.core.injection.CoroutineContextModule coreModule, final Context context) {
      // Not cached: each get() returns a new builder, so the activity can create separate
      // view-model components, each with its own analytics coordinator.
      this.viewModelComponentBuilderProvider = new Provider<ViewModelComponent.ViewModelComponentBuilder>() {
        @Override
        public ViewModelComponent.ViewModelComponentBuilder get() {
          return new ViewModelComponentBuilderImpl(IdentityComponentImpl.this.self);
        }
      };
      // The IO and UI contexts are cached, so repeated injections from this component receive the
      // same context objects.
      this.ioContextProvider = DoubleCheck.provider(com.stripe.android.core.injection.IoContextFactory.create(coreModule));
      this.uiContextProvider = DoubleCheck.provider(com.stripe.android.core.injection.UiContextFactory.create(coreModule));
      this.contextProvider = InstanceFactory.create(context);
      // LifecycleScopeProvider, MlModelLoaderProvider and NetworkingClientProvider each return one
      // shared factory instance, and DoubleCheck adds caching per component on top of them.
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
      // The activity receives the provider itself rather than a builder, so it can obtain a
      // builder whenever it needs one.
      com.stripe.android.identity.IdentityActivityInjector.injectViewModelComponentBuilderProvider(instance, viewModelComponentBuilderProvider);
      // Calling get() here resolves the IO and UI contexts, and the first injection caches them.
      com.stripe.android.identity.IdentityActivityInjector.injectIoContext(instance, ioContextProvider.get());
      com.stripe.android.identity.IdentityActivityInjector.injectUiContext(instance, uiContextProvider.get());
      return instance;
    }

    private IdentityComponentImpl(final com.stripe.android.core.injection.CoroutineContextModule coreModule, Context context) {
      // The field is set before initialize runs, so that child components can call context() as
      // soon as they exist.
      this.context = context;
      initialize(coreModule, context);
    }

    @Override
    public void inject(final IdentityActivity identityActivity) {
      injectIdentityActivity(identityActivity);
    }
  }

  /**
   * Collects six inputs for one view-model component. Each setter rejects null and returns this
   * for chaining, and build() needs all six to be set.
   */
  private static final class ViewModelComponentBuilderImpl implements ViewModelComponent.ViewModelComponentBuilder {
    /**
     * The component this builder was handed. Every child it builds shares this parent's cached
     * providers.
     */
    private final IdentityComponentImpl parent;
    private IdentityVerificationSheetContract.Args args;

    private com.stripe.android.camera.CameraOptions cameraOptions;

    private com.stripe.android.camera.CameraConfig cameraConfig;

    private com.stripe.android.identity.IdentityDependencies dependencies;

    private b1.b viewModelFactory;

    private com.stripe.android.identity.IdentityConfig config;

    private ViewModelComponentBuilderImpl(IdentityComponentImpl parent) {
      this.parent = parent;
    }

    @Override
    public ViewModelComponentBuilderImpl args(IdentityVerificationSheetContract.Args args) {
      this.args = Preconditions.checkNotNull(args);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl cameraConfig(com.stripe.android.camera.CameraConfig cameraConfig) {
      this.cameraConfig = Preconditions.checkNotNull(cameraConfig);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl cameraOptions(com.stripe.android.camera.CameraOptions cameraOptions) {
      this.cameraOptions = Preconditions.checkNotNull(cameraOptions);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl config(com.stripe.android.identity.IdentityConfig config) {
      this.config = Preconditions.checkNotNull(config);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl dependencies(com.stripe.android.identity.IdentityDependencies dependencies) {
      this.dependencies = Preconditions.checkNotNull(dependencies);
      return this;
    }

    @Override
    public ViewModelComponentBuilderImpl viewModelFactory(b1.b viewModelFactory) {
      this.viewModelFactory = Preconditions.checkNotNull(viewModelFactory);
      return this;
    }

    @Override
    public ViewModelComponent build() {
      // Each check throws IllegalStateException naming the type whose setter was skipped. The
      // order of checks decides which missing input is reported first: with neither args nor
      // config set, the error names Args.
      Preconditions.checkBuilderRequirement(args, IdentityVerificationSheetContract.Args.class);
      Preconditions.checkBuilderRequirement(cameraOptions, com.stripe.android.camera.CameraOptions.class);
      Preconditions.checkBuilderRequirement(cameraConfig, com.stripe.android.camera.CameraConfig.class);
      Preconditions.checkBuilderRequirement(dependencies, com.stripe.android.identity.IdentityDependencies.class);
      Preconditions.checkBuilderRequirement(viewModelFactory, b1.b.class);
      Preconditions.checkBuilderRequirement(config, com.stripe.android.identity.IdentityConfig.class);
      // Passing parent lets the child read the parent's cached providers, so NetworkingService,
      // NetworkingRepository, ImageTools and the ML loader are shared by every child of one
      // component.
      return new ViewModelComponentImpl(parent, args, cameraOptions, cameraConfig, dependencies, viewModelFactory, config);
    }
  }

  /**
   * Child graph that adds providers cached for this instance and reads the rest from parent. A new
   * child gets its own AnalyticsCoordinator while sharing the parent's networking objects.
   */
  private static final class ViewModelComponentImpl implements ViewModelComponent {
    private final ViewModelComponentImpl self = this;
    private final IdentityComponentImpl parent;
    /**
     * getArgs() returns this object as it is, and argsProvider wraps the same object for the
     * coordinator factory.
     */
    private final IdentityVerificationSheetContract.Args args;


    /**
     * Cached for this child and handed to Analytics, ErrorReporter,
     * IdentityAnalyticsRequestFactory and both view-model factories, so all of them report through
     * one coordinator.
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
      // args must be wrapped before the coordinator provider is built, because the coordinator
      // factory takes the wrapper.
      this.argsProvider = InstanceFactory.create(args);
      // Reads fields of parent, which works only because the constructor assigns parent before it
      // calls initialize.
      this.analyticsCoordinatorProvider = DoubleCheck.provider(AnalyticsCoordinatorFactory.create(parent.contextProvider, this.argsProvider, parent.networkingServiceProvider, parent.coroutineScopeProvider));
      // Analytics and ErrorReporter are each cached, and both wrap the same cached coordinator.
      this.analyticsProvider = DoubleCheck.provider(AnalyticsFactory.create(this.analyticsCoordinatorProvider));
      this.errorReporterProvider = DoubleCheck.provider(ErrorReporterFactory.create(this.analyticsCoordinatorProvider));
    }

    /**
     * Builds a new request factory on every call, each one around the shared coordinator.
     */
    private com.stripe.android.identity.analytics.IdentityAnalyticsRequestFactory getIdentityAnalyticsRequestFactory() {
      return new com.stripe.android.identity.analytics.IdentityAnalyticsRequestFactory(analyticsCoordinatorProvider.get());
    }

    private com.stripe.android.identity.states.IdentityScanStateProvider getIdentityScanStateProvider() {
      // Uses the parent's raw Context field rather than its provider, and creates a new state
      // provider on each call.
      return new com.stripe.android.identity.states.IdentityScanStateProvider(this.parent.context());
    }

    @Override
    public com.stripe.android.mlcore.base.MlModelLoader getMlModelLoader() {
      return parent.mlModelLoaderProvider.get();
    }

    @Override
    public com.stripe.android.identity.analytics.ErrorReporter getAnalyticsRequestFactory() {
      // Returns this child's cached ErrorReporter, which is created on the first call from the
      // shared coordinator.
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
      // Comes from the parent, so every child of one parent component returns the same repository.
      return parent.networkingRepositoryProvider.get();
    }

    @Override
    public com.stripe.android.identity.networking.NetworkingService getNetworkingService() {
      return parent.networkingServiceProvider.get();
    }

    @Override
    public com.stripe.android.identity.utils.DocumentHelper getDocumentHelper() {
      // Creates a new DocumentHelper on each call, and all of them wrap the parent's single
      // ImageTools.
      return new com.stripe.android.identity.utils.DocumentHelper(parent.utilsProvider.get());
    }

    @Override
    public com.stripe.android.identity.utils.ImageTools getImageTools() {
      return parent.utilsProvider.get();
    }

    @Override
    public com.stripe.android.identity.viewmodel.CameraViewModel.Factory getCameraViewModelFactory() {
      // Each call builds a new factory. The Analytics and coordinator it gets are this child's
      // cached ones, and only the request factory and scan state provider are fresh.
      return new com.stripe.android.identity.viewmodel.CameraViewModel.Factory(getIdentityAnalyticsRequestFactory(), getIdentityScanStateProvider(), analyticsProvider.get(), analyticsCoordinatorProvider.get());
    }

    @Override
    public com.stripe.android.identity.viewmodel.IdentityViewModel.Factory getIdentityViewModelFactory() {
      // Works like the camera factory: a new factory per call, with this child's cached analytics
      // objects and a fresh request factory and scan state provider.
      return new com.stripe.android.identity.viewmodel.IdentityViewModel.Factory(getIdentityAnalyticsRequestFactory(), getIdentityScanStateProvider(), analyticsProvider.get(), analyticsCoordinatorProvider.get());
    }

    private ViewModelComponentImpl(IdentityComponentImpl parent, IdentityVerificationSheetContract.Args args,
        com.stripe.android.camera.CameraOptions cameraOptions, com.stripe.android.camera.CameraConfig cameraConfig,
        com.stripe.android.identity.IdentityDependencies dependencies, b1.b viewModelFactory,
        com.stripe.android.identity.IdentityConfig config) {
      // parent must be assigned before initialize, because initialize dereferences it.
      this.parent = parent;
      this.args = args;

      initialize(args, cameraOptions, cameraConfig, dependencies, viewModelFactory, config);
    }
  }
}
