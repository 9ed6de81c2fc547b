// Stand-in for React Native's ReactHost (the new architecture's host). This app runs on the old
// architecture, so nothing is asked of it.
package com.facebook.react;

public interface ReactHost {
}
