package com.utc.fs.trframework;

import java.util.ArrayList;

/** Stand-in for Onity's DirectKey framework (trframework): a discovery and the delegate told of it. */
public class TRDiscoveryRequest {
    public interface TRDiscoveryDelegate {
        void discoveryStarted();

        void discoveryEnded();

        void nearbyDevicesChanged(ArrayList<TRDevice> devices);

        void discoveryError(boolean isDiscoveryRestarting, TRError error);
    }

    TRDiscoveryDelegate delegate;

    public static TRDiscoveryRequest discoveryRequest() {
        return new TRDiscoveryRequest();
    }

    public void setDelegate(TRDiscoveryDelegate delegate) {
        this.delegate = delegate;
    }
}
