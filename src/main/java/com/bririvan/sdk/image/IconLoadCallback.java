/*
 * Reacts to the reward video's icon load: it shows the activity's logo view on success, or logs
 * the message and hides the view on failure.
 */
package com.bririvan.sdk.image;

import com.bririvan.sdk.ads.ui.RewardVideoPlayActivity;
import com.bririvan.sdk.util.ImageLoadListener;
import com.bririvan.sdk.util.LogUtil;

/**
 * The reward video's app icon: shown once loaded, hidden when it cannot be.
 */
public class IconLoadCallback implements ImageLoadListener {
    /**
     * Held as a strong reference, so the activity stays reachable until the load calls back.
     */
    private final RewardVideoPlayActivity activity;

    public IconLoadCallback(RewardVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSuccess() {
        LogUtil.show(activity.logoView);
        return false;
    }

    @Override
    public boolean onFailed(String msg) {
        LogUtil.error("激励视频->图标加载失败: " + msg);
        LogUtil.hide(activity.logoView);
        return true;
    }
}
