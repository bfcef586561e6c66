/*
 * Stand-in for JD's ad SDK interface JADSplashListener: the callbacks of a splash ad (those of
 * com.jd.ad.sdk.dl.model.JADLoad.Callbacks).
 */
package com.jd.ad.sdk.splash;

import com.jd.ad.sdk.dl.model.JADLoad;

public interface JADSplashListener extends JADLoad.Callbacks {
}
