// Stand-in for Stripe ml-core's MlModelLoader (type only).
package com.stripe.android.mlcore.base;

public class MlModelLoader {
}
