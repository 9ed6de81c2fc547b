/*
 * Declares an empty abstract base class with no state or behaviour.
 */
package com.oblevex.justinmobile.obscured;

public abstract class BaseEntity {
}
