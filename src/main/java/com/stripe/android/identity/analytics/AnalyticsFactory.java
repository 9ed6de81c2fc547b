/*
 * Creates Analytics objects around an AnalyticsCoordinator. create() and the constructor only
 * store the coordinator provider, and get() resolves it and delegates to newInstance.
 */
package com.stripe.android.identity.analytics;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AnalyticsFactory implements Factory<Analytics> {
  private final Provider<AnalyticsCoordinator> analyticsCoordinatorProvider;

  public AnalyticsFactory(Provider<AnalyticsCoordinator> analyticsCoordinatorProvider) {
    this.analyticsCoordinatorProvider = analyticsCoordinatorProvider;
  }

  @Override
  public Analytics get() {
    // Builds a new Analytics on each call. Whether calls share a coordinator depends only on the
    // provider passed in.
    return newInstance(analyticsCoordinatorProvider.get());
  }

  public static AnalyticsFactory create(Provider<AnalyticsCoordinator> analyticsCoordinatorProvider) {
    return new AnalyticsFactory(analyticsCoordinatorProvider);
  }

  public static Analytics newInstance(AnalyticsCoordinator analyticsCoordinator) {
    return new Analytics(analyticsCoordinator);
  }
}
