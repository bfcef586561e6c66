/*
 * Gathers the SDK's cross-cutting helpers in one static class: logging through android.util.Log
 * under TAG, event reports forwarded to ChannelBaseAd, union tracker posts through NetworkClient,
 * image downloads with a URL-keyed memory cache, values kept through AdReporter, and small view
 * helpers. Network and decoding work runs on SdkHelper's worker pool, and anything that touches a
 * view is posted to SdkHelper's main handler. imageCache is shared by every caller, and LogUtil
 * empties it only in release, which releaseActivity calls.
 */
package com.bririvan.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bririvan.sdk.common.proto.UnionTracker;
import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.net.NetworkClient;
import com.bririvan.sdk.net.ResponseCallback;
import com.bririvan.sdk.platform.base.ChannelBaseAd;
import com.bririvan.sdk.platform.bean.ChannelAdTracker;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's log (android.util.Log under one tag) and its small shared helpers.
 */
public class LogUtil {
    /**
     * Every log line of the SDK carries this tag, so filtering on it shows them all.
     */
    public static final String TAG = "BririvanSDK";
    // Images already downloaded, by URL.
    public static final Map<String, Bitmap> imageCache = new ConcurrentHashMap<>();

    public static void log(String msg) {
        // String.valueOf lets a null message be logged as "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void warn(Context context, String msg) {
        // The context is not used; this logs exactly like warn(msg).
        warn(msg);
    }

    // The SDK's own ads report their events through these, the same reports as the channels'.
    public static void info(Context context, ChannelAdTracker tracker, String msg) {
        // Despite the info name, this records a show: it bumps the show count and sends the "show"
        // event.
        ChannelBaseAd.platformAdShowReport(context, tracker, msg);
    }

    public static void warn(Context context, ChannelAdTracker tracker, String msg) {
        // Records a click: it bumps the click count and sends the "click" event.
        ChannelBaseAd.platformAdClickReport(context, tracker, msg);
    }

    public static void debug(Context context, ChannelAdTracker tracker, String msg) {
        // Sends the "bidding_success" event; unlike show and click, nothing is counted.
        ChannelBaseAd.platformAdBiddingSuccessReport(context, tracker, msg);
    }

    public static void error(Context context, ChannelAdTracker tracker, String msg) {
        // Sends the "bidding_failed" event, also without a count.
        ChannelBaseAd.platformAdBiddingFailedReport(context, tracker, msg);
    }

    public static Object getPreference(Context context, String key, Object defaultValue) {
        return AdReporter.getValue(context, key, defaultValue);
    }

    public static String formatTime(long timestamp) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // formats in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(timestamp));
    }

    /**
     * One id per boot of the device: kept while the boot time stays the same (within 5 s).
     */
    public static String getBootUid(Context context) {
        // The boot moment is derived from two clocks: a wall time of 1,000,000 ms with 400,000 ms
        // since boot gives 600,000. Changing the wall clock moves this value too.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long storedBootTime = (Long) AdReporter.getValue(context, "DM_SDK_BOOT_TIME", 0L);
        String uid = (String) AdReporter.getValue(context, "DM_SDK_BOOT_UID", "");
        // A stored 600,000 against a new 603,000 differs by 3,000 and keeps the id. A new 606,000
        // differs by 6,000 and makes a new id, as does an empty stored id. The casts expect the
        // stored values to be a Long and a String.
        if (uid == null || uid.isEmpty() || Math.abs(bootTime - storedBootTime) > 5000) {
            uid = UUID.randomUUID().toString();
            AdReporter.putValue(context, "DM_SDK_BOOT_TIME", bootTime);
            AdReporter.putValue(context, "DM_SDK_BOOT_UID", uid);
        }
        return uid;
    }

    /**
     * Posts union trackers (requests, bids or events of the channels) to the tracking server.
     */
    public static void reportTrackers(Context context, int templateId, String url, String codeId,
                                      List<UnionTracker.UnionDspTracker> trackers, String tag) {
        // Any throw here, such as one from a null trackers list, is only logged, and the report is
        // then not sent.
        try {
            // A copy of the trackers, since a bidding round's channels may still be adding to them.
            UnionTracker.UnionTrackerRequest request = UnionTracker.UnionTrackerRequest.newBuilder()
                    .setTemplateId(templateId)
                    .setCodeId(codeId == null ? "" : codeId)
                    .addAllTrackers(new ArrayList<>(trackers))
                    .build();
            // Fire and forget: the answer is only logged, on the worker thread, and nothing is
            // retried.
            NetworkClient.ClientHolder.instance.post(url, request.toByteArray(), new ResponseCallback() {
                @Override
                public void onResponse(byte[] data) {
                    debug(tag + "上报成功");
                }

                @Override
                public void onFailed(int code, String msg) {
                    warn(tag + "上报失败: " + code + ", msg : " + msg);
                }
            });
        } catch (Throwable e) {
            error(tag + "上报异常 : " + e);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            // GONE also gives up the view's layout space; a null view is ignored.
            view.setVisibility(View.GONE);
        }
    }

    public static void hideView(View view) {
        hide(view);
    }

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void showView(View view) {
        show(view);
    }

    /**
     * Downloads an image on the worker pool (or takes it from the cache), sets it on the main
     * thread and tells the listener.
     */
    public static void loadImage(Context context, String url, ImageView imageView, ImageLoadListener listener) {
        // Bad arguments fail at once on the caller's thread, and every other outcome reaches the
        // listener on the main thread. The listener's boolean results are not read.
        if (url == null || url.isEmpty() || imageView == null) {
            if (listener != null) {
                listener.onFailed("图片地址或ImageView为空");
            }
            return;
        }
        // The download happens off the main thread and only the result is posted back, because
        // views may be touched only on the main thread.
        SdkHelper.getWorkerExecutor().submit(() -> {
            Bitmap bitmap = fetchBitmap(url);
            SdkHelper.MainHandlerHolder.mainHandler.post(() -> {
                // A null bitmap stands for any of these: a non-200 status, a network failure or a
                // decode failure.
                if (bitmap == null) {
                    if (listener != null) {
                        listener.onFailed("图片加载失败: " + url);
                    }
                    return;
                }
                imageView.setImageBitmap(bitmap);
                if (listener != null) {
                    listener.onSuccess();
                }
            });
        });
    }

    /**
     * loadImage with the view's corners rounded by radius dp.
     */
    public static void loadRoundImage(Context context, String url, ImageView imageView, int radius, ImageLoadListener listener) {
        if (imageView != null) {
            // dp to px: a radius of 8 at density 3 gives 24 px. The outline reads the view's
            // current size each time, so the corners follow later resizes.
            final float radiusPx = radius * context.getResources().getDisplayMetrics().density;
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                }
            });
            imageView.setClipToOutline(true);
        }
        // The rounding stays even when the image then fails to load.
        loadImage(context, url, imageView, listener);
    }

    /**
     * Downloads an image into the cache ahead of its use.
     */
    public static void preloadImage(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // Only the cache is filled. A failed download leaves nothing behind, and the next
        // loadImage tries again.
        SdkHelper.getWorkerExecutor().submit(() -> fetchBitmap(url));
    }

    private static Bitmap fetchBitmap(String url) {
        // A hit skips the network, but two loads of an uncached URL at the same time both download
        // it.
        Bitmap cached = imageCache.get(url);
        if (cached != null) {
            return cached;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(NetworkClient.resolve(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The body of a non-200 answer is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] data = NetworkClient.readAll(connection);
            // Bytes that BitmapFactory cannot decode give null and are not cached.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                imageCache.put(url, bitmap);
            }
            return bitmap;
        } catch (Throwable e) {
            warn("图片下载异常: " + url + " : " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---- Own feed ----
    // The app's package and resources, for layouts looked up by name.
    public static String packageName;
    public static Resources resources;

    public static void showShakeIcon(Context context, ImageView imageView) {
        show(imageView);
        startShakeAnimation(context, imageView);
    }

    public static void initCloseView(ImageView imageView) {
        if (imageView != null) {
            // Uses the platform's own close icon, so no SDK resource is needed.
            imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            show(imageView);
        }
    }

    /**
     * Frees the downloaded images when an ad is destroyed.
     */
    public static void release(Context context) {
        // Clears the whole shared cache, not only one ad's images; the context is not used.
        imageCache.clear();
    }

    // ---- Own interstitial and splash ----

    /**
     * Rocks the "shake" icon to and fro until the view goes.
     */
    public static void startShakeAnimation(Context context, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        int self = android.view.animation.Animation.RELATIVE_TO_SELF;
        // Rotates about the view's center from -20 to 20 degrees, taking 300 ms one way and
        // reversing forever, so a full to-and-fro takes 600 ms.
        android.view.animation.Animation animation = new android.view.animation.RotateAnimation(-20f, 20f, self, 0.5f, self, 0.5f);
        animation.setDuration(300);
        animation.setRepeatCount(android.view.animation.Animation.INFINITE);
        animation.setRepeatMode(android.view.animation.Animation.REVERSE);
        imageView.startAnimation(animation);
    }

    public static void setupShakeImage(Context context, ImageView imageView) {
        startShakeAnimation(context, imageView);
    }

    public static int getStatusBarHeight(Context context) {
        // The platform's status bar dimension, looked up by name; 0 when the platform has none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- Reward video ----

    /**
     * Scales the video view, and its cover, to the video's aspect ratio within the parent.
     */
    public static void fitVideoSize(android.view.TextureView videoView, int videoWidth, int videoHeight, ImageView coverView) {
        if (videoView == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        View parent = videoView.getParent() instanceof View ? (View) videoView.getParent() : videoView;
        // Falls back to the screen size when the parent has not been laid out yet and reports 0.
        int width = parent.getWidth() > 0 ? parent.getWidth() : videoView.getResources().getDisplayMetrics().widthPixels;
        int height = parent.getHeight() > 0 ? parent.getHeight() : videoView.getResources().getDisplayMetrics().heightPixels;
        // Fits the video inside without cropping: a 1280x720 video in a 1080x1920 parent gets
        // min(0.84375, 2.667) = 0.84375 and becomes 1080x607.
        float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
        // The cover gets the same size so it lies exactly over the video; views without layout
        // params are skipped.
        for (View view : new View[]{videoView, coverView}) {
            if (view != null && view.getLayoutParams() != null) {
                view.getLayoutParams().width = (int) (videoWidth * scale);
                view.getLayoutParams().height = (int) (videoHeight * scale);
                view.requestLayout();
            }
        }
    }

    public static void loadGif(Context context, int drawableRes, ImageView imageView) {
        if (imageView != null) {
            // Sets the drawable resource as it is; a null view is ignored.
            imageView.setImageResource(drawableRes);
        }
    }

    public static void releaseActivity(android.app.Activity activity) {
        // Empties the shared image cache; the activity is not otherwise used.
        release(activity);
    }
}
