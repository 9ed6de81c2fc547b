/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.oblevex.justinmobile.obscured;

public interface Marker {
}
