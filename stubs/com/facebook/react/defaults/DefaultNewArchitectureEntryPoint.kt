// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new renderer is off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = false
}
