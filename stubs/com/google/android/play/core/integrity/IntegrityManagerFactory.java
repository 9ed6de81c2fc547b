// Stand-in for Play Integrity's IntegrityManagerFactory (a Play Store service, AAR only).
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager();
    }
}
