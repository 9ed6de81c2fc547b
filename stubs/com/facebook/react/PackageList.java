// Stand-in for the PackageList that React Native's autolinking generates: this build links no
// package automatically, so the list starts empty and the app adds its own.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
