// Stand-in for React Native's ViewManager (no app package supplies one).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
