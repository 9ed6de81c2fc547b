/*
 * Creates ErrorReporter objects around an AnalyticsCoordinator. create() and the constructor only
 * store the coordinator provider, and get() resolves it and delegates to newInstance.
 */
package com.stripe.android.identity.analytics;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorReporterFactory implements Factory<ErrorReporter> {
  private final Provider<AnalyticsCoordinator> analyticsCoordinatorProvider;

  public ErrorReporterFactory(Provider<AnalyticsCoordinator> analyticsCoordinatorProvider) {
    this.analyticsCoordinatorProvider = analyticsCoordinatorProvider;
  }

  @Override
  public ErrorReporter get() {
    // Builds a new ErrorReporter on each call. Whether calls share a coordinator depends only on
    // the provider passed in.
    return newInstance(analyticsCoordinatorProvider.get());
  }

  public static ErrorReporterFactory create(Provider<AnalyticsCoordinator> analyticsCoordinatorProvider) {
    return new ErrorReporterFactory(analyticsCoordinatorProvider);
  }

  public static ErrorReporter newInstance(AnalyticsCoordinator analyticsCoordinator) {
    return new ErrorReporter(analyticsCoordinator);
  }
}
