// Stand-in for Stripe identity's IdentityVerificationSheetContract and its Args (types only).
package com.stripe.android.identity;

public class IdentityVerificationSheetContract {
    public static class Args {
    }
}
