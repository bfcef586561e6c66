/*
 * Stand-in for JD's ad SDK interface JADFeedListener: the callbacks of a feed ad (those of
 * com.jd.ad.sdk.dl.model.JADLoad.Callbacks).
 */
package com.jd.ad.sdk.feed;

import com.jd.ad.sdk.dl.model.JADLoad;

public interface JADFeedListener extends JADLoad.Callbacks {
}
