/*
 * Enumerates the two values of a left-or-right choice.
 */
package com.oblevex.justinmobile.obscured;

public enum Side {
    LEFT,
    RIGHT
}
