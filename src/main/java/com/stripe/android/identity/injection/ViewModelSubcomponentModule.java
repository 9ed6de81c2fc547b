/*
 * Declares an empty abstract class that holds no members or state.
 */
package com.stripe.android.identity.injection;

public abstract class ViewModelSubcomponentModule { }
