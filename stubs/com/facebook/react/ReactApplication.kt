// Stand-in for React Native's ReactApplication: the Application that hands the host to React Native.
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
}
