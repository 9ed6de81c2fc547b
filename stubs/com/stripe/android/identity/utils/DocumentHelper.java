// Stand-in for Stripe identity's DocumentHelper (the constructor the graph calls).
package com.stripe.android.identity.utils;

public class DocumentHelper {
    public DocumentHelper(ImageTools imageTools) {
    }
}
