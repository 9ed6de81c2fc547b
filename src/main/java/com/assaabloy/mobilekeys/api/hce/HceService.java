package com.assaabloy.mobilekeys.api.hce;

import app.codec.SetupHost;

/**
 * The HCE service component that NFC readers reach; app/codec's SetupHost answers them. It joins
 * the build with SetupHost.
 */
public class HceService extends SetupHost {
}
