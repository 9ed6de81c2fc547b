// Stand-in for Adyen's payment component state (drop-in v4, AAR only), under the minified name its
// callers use.
package com.adyen.checkout.components;

public class k {
}
