/*
 * Restores the full-screen system UI flags whenever the system reports that the full-screen flag
 * was cleared, for example after a swipe brings the bars back.
 */
package com.zalberix.android.app;

import android.view.View;

//OnSystemUiVisibilityChangeListener -> If the system bars are shown again, hide them again
class FullScreenVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

    final View decorView;
    final int flags;
    final FullScreenThread fullScreenThread;

    FullScreenVisibilityListener(FullScreenThread fullScreenThread, View decorView, int flags){
        this.fullScreenThread = fullScreenThread;
        this.decorView = decorView;
        this.flags = flags;
    }
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the full-screen bit is tested; other visibility changes leave the view untouched.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(flags);
        }
    }
}
