package com.assaabloy.mobilekeys.api;

/**
 * A named value of the app's that the SDK reports to the endpoint server with the endpoint's
 * properties. Its callers only hand it on.
 */
public final class ApplicationProperty {
}
