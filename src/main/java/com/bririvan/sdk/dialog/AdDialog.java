package com.bririvan.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

/**
 * The interstitial's dialog: shows the ad's view; it is closed by the ad's close button only.
 */
public class AdDialog extends Dialog {

    public AdDialog(Activity activity, View contentView) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);
        setCancelable(false);
    }
}
