// Stand-in for Adyen's Environment (drop-in v4, AAR only), under the minified names its callers
// use: b is the test environment, c the live one.
package com.adyen.checkout.core.api;

public class Environment {
    public static final Environment b = new Environment();
    public static final Environment c = new Environment();
}
