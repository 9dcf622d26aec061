package com.startapp.build;

import android.app.Activity;

/**
 * Plain stand-in for the ad SDK's rate dialog, which no registry serves: it shows nothing, so
 * the back key closes the app.
 */
public class RateDialog {

    /**
     * The activity is ignored; nothing is shown or kept.
     */
    public static RateDialog build(Activity activity) {
        return new RateDialog();
    }

    /**
     * Returns whether the dialog took the back press.
     */
    public boolean showRate() {
        return false;
    }
}
