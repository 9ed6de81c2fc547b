/*
 * Declares an abstract class with no members, so it carries no state.
 */
package com.stripe.android.identity.injection;

public abstract class IdentityComponentFactoryBase {
}
