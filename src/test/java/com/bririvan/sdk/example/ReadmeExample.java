/*
 * Runs one feed bidding round the way a caller would: a static inventory price and a zone for code
 * id "feed-1" are set, ChannelImpl is initialised, and FeedAdLoader gets a list holding only that
 * channel. The winning ad is rendered from inside the success callback, and the test polls until
 * it has a view, then prints the channel name, bid price and view. It makes no assertions; its
 * printed output shows the flow.
 */
package com.bririvan.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bririvan.sdk.channel.kuaishou.ChannelImpl;
import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.config.DMConfig;
import com.bririvan.sdk.loader.FeedAdLoader;
import com.bririvan.sdk.platform.PlatformConfig;
import com.bririvan.sdk.platform.base.AbstractChannel;
import com.bririvan.sdk.platform.interfaces.ad.DMLoadTemplateAdListener;
import com.bririvan.sdk.platform.interfaces.ad.DMTemplateAd;
import com.bririvan.stubs.StandInServer;
import com.kwad.sdk.api.KsAdSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The README's example: a caller runs a feed bidding round on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    @Test
    public void feedRound() throws Exception {
        StandInServer server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        KsAdSDK.inventory.put(1001L, 1000);                       // the stand-in's slot 1001 bids 1000 fen
        PlatformConfig.Channel kuaishou = new PlatformConfig.Channel("ks-app");
        // The caller's code id "feed-1" is mapped to the SDK's slot "1001" with 80.
        kuaishou.zones.put("feed-1", new PlatformConfig.Zone("1001", 80));
        PlatformConfig.channels.put(2, kuaishou);                 // UnionDspId.UNION_KUAISHOU

        ChannelImpl channel = new ChannelImpl();
        channel.initChannelSdk(context, new DMConfig());
        // The channel becomes ready only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        DMAdConfig config = new DMAdConfig();
        config.codeId = "feed-1";
        List<AbstractChannel> channels = Collections.singletonList(channel);
        // A one-element array lets the anonymous listener hand the ad back to the test method.
        DMTemplateAd[] winner = new DMTemplateAd[1];
        new FeedAdLoader().loadFromCache(context, config, channels, new DMLoadTemplateAdListener() {
            public void onSuccess(DMTemplateAd ad) {
                winner[0] = ad;
                ad.setTemplateAdListener(new DMTemplateAd.AdListener() {
                    public void onAdShow() { System.out.println("shown"); }
                    public void onAdClick() { System.out.println("clicked"); }
                    public void onRenderSuccess() { System.out.println("rendered"); }
                    public void onRenderFail(int code, String msg) { System.out.println("render failed: " + msg); }
                });
                ad.startRender();
            }
            public void onFailed(int code, String msg) { System.out.println("no ad: " + msg); }
        });
        // Polls up to 100 times with 50 ms sleeps, about 5 s, until the winner exists and its
        // rendered view is available.
        for (int i = 0; i < 100 && (winner[0] == null || winner[0].getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("channel: " + channel.name() + ", price: " + winner[0].getBidPrice()
                + " fen, view: " + winner[0].getView());
        server.stop();
    }
}
