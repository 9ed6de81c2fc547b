// Stand-in for appcompat's ActionBar (AAR only), over Android's ActionBar. Its minified names:
// t = setDisplayHomeAsUpEnabled, u = setDisplayShowTitleEnabled, y = setHomeButtonEnabled.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void t(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void u(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void y(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
