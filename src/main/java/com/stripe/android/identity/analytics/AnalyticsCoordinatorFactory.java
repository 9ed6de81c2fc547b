/*
 * Builds AnalyticsCoordinator objects for the Dagger provider graph from four inputs: an Android
 * Context, the verification sheet arguments, a NetworkingService and a CoroutineScope. The
 * constructor and create() only store the four providers. get() resolves each provider and passes
 * the values to newInstance, which calls the coordinator constructor.
 */
package com.stripe.android.identity.analytics;

import android.content.Context;

import com.stripe.android.identity.IdentityVerificationSheetContract;
import com.stripe.android.identity.networking.NetworkingService;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class AnalyticsCoordinatorFactory implements Factory<AnalyticsCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<IdentityVerificationSheetContract.Args> argsProvider;

  private final Provider<NetworkingService> networkingServiceProvider;

  private final Provider<CoroutineScope> coroutineScopeProvider;

  public AnalyticsCoordinatorFactory(Provider<Context> contextProvider,
      Provider<IdentityVerificationSheetContract.Args> argsProvider,
      Provider<NetworkingService> networkingServiceProvider, Provider<CoroutineScope> coroutineScopeProvider) {
    this.contextProvider = contextProvider;
    this.argsProvider = argsProvider;
    this.networkingServiceProvider = networkingServiceProvider;
    this.coroutineScopeProvider = coroutineScopeProvider;
  }

  @Override
  public AnalyticsCoordinator get() {
    // Nothing is cached here, so each get() builds a new coordinator. Callers that need one shared
    // coordinator wrap this factory, as the view-model components do with DoubleCheck.provider.
    return newInstance(contextProvider.get(), argsProvider.get(), networkingServiceProvider.get(), coroutineScopeProvider.get());
  }

  /**
   * Does the same as the public constructor and is the entry point the component wiring calls.
   */
  public static AnalyticsCoordinatorFactory create(Provider<Context> contextProvider,
      Provider<IdentityVerificationSheetContract.Args> argsProvider,
      Provider<NetworkingService> networkingServiceProvider,
      Provider<CoroutineScope> coroutineScopeProvider) {
    return new AnalyticsCoordinatorFactory(contextProvider, argsProvider, networkingServiceProvider, coroutineScopeProvider);
  }

  /**
   * Takes values that are already resolved, and get() also goes through here, so both paths build
   * the coordinator the same way.
   */
  public static AnalyticsCoordinator newInstance(Context context, IdentityVerificationSheetContract.Args args,
      NetworkingService networkingService, CoroutineScope coroutineScope) {
    // The networking service comes from the components' networking service provider.
    return new AnalyticsCoordinator(context, args, networkingService, coroutineScope);
  }
}
