package com.bririvan.sdk.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bririvan.sdk.common.proto.Heartbeat;
import com.bririvan.sdk.common.proto.Status;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatReporterTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        HeartbeatReporter.appContext = context;
        HeartbeatReporter.heartbeatScheduled = false;
        HeartbeatReporter.ReporterHolder.instance.eventStats = null;
    }

    @After
    public void tearDown() {
        SdkHelper.stopScheduler();
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startSendsStatsSnapshotAndOkClearsIt() throws Exception {
        AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", 100);
        AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", 60);
        AdReporter.putStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 30);
        AdReporter.putStat(context, "DM_SDK_ADS_AD_CLICK_COUNT", 3);
        AdReporter.putStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 9000L);
        HeartbeatReporter reporter = HeartbeatReporter.ReporterHolder.instance;
        reporter.adapters = new java.util.ArrayList<>(Arrays.asList(2));

        reporter.start();

        waitFor(() -> server.received("/heartbeat").size() == 1 && reporter.eventStats == null);
        Heartbeat.HeartbeatRequest beat = server.heartbeats().get(0);
        assertEquals(100, beat.getEventStats().getRequestTimes());
        assertEquals(6000, beat.getEventStats().getBiddingRate());
        assertEquals(5000, beat.getEventStats().getImpRate());
        assertEquals(1000, beat.getEventStats().getClickRate());
        assertEquals(0, beat.getEventStats().getImpLagAvg());
        assertEquals(Arrays.asList(2), beat.getAdaptersList());
        assertEquals(context.getPackageName(), beat.getApp().getPackageName());
        assertEquals(0, (int) (Integer) AdReporter.getStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", -1));
        assertTrue(HeartbeatReporter.heartbeatScheduled);
    }
}
