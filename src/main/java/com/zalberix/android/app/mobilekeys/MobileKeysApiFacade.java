/*
 * Adds nothing beyond MobileKeysApiFactory; MobileKeyModule implements it.
 */
package com.zalberix.android.app.mobilekeys;

public interface MobileKeysApiFacade extends MobileKeysApiFactory {
}
