package com.utc.fs.trframework;

/** Stand-in for Onity's DirectKey framework (trframework): the error codes its callers read. */
public enum TRFrameworkError {
    TRFrameworkErrorInsufficientDiscoveryPermissions,
    TRFrameworkErrorBTLENotSupported,
    TRFrameworkErrorBTLEOff,
    TRFrameworkErrorDiscoveryCancelled,
    TRFrameworkErrorLocationServicesDisabled,
    TRFrameworkErrorInvalidParam,
    TRFrameworkErrorInvalidApiCall,
    TRFrameworkErrorSyncActive,
    TRFrameworkErrorDeviceActive
}
