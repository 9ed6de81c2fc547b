/*
 * Declares an empty interface taken as the session type for registration.
 */
package com.oblevex.justinmobile.obscured;

public interface Session2 {
}
