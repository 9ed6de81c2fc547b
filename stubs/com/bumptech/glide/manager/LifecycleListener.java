// Stand-in for Glide's LifecycleListener (the served Glide jar pulls AndroidX AARs).
package com.bumptech.glide.manager;

public interface LifecycleListener {
    void onStart();

    void onStop();

    void onDestroy();
}
