/*
 * Tests HeartbeatReporter, reached through the static ReporterHolder.instance, together with the
 * SdkHelper pieces it relies on: the worker pool, the scheduler and the builders for config and
 * app info. setUp resets the static context, the heartbeatScheduled flag and the pending
 * eventStats snapshot, since these carry over between tests, and tearDown stops the scheduler.
 * Tests seed counters through AdReporter.putStat and shorten TimingConfig.heartbeatInterval to a
 * few hundred milliseconds. They then check what the StandInServer received on /heartbeat and the
 * reporter's state after the server's answer.
 */
package com.bririvan.sdk.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bririvan.sdk.common.proto.DMLog;
import com.bririvan.sdk.common.proto.Heartbeat;
import com.bririvan.sdk.common.proto.MyApp;
import com.bririvan.sdk.common.proto.Stats;
import com.bririvan.sdk.common.proto.Status;
import com.bririvan.sdk.config.TimingConfig;
import com.bririvan.sdk.log.AdReporter;
import com.bririvan.sdk.platform.PlatformConfig;
import com.bririvan.sdk.util.ErrorLogReporter;
import com.bririvan.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

    /**
     * Polls by sleeping only, up to 200 times 25 ms, about 5 s, before the final assert.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void workerPoolRunsTasksSideBySide() throws Exception {
        // Each task counts down and then waits up to 2 s for the other; both return true only if
        // the pool runs the two at once, while a single worker would leave the first to time out
        // with false.
        CountDownLatch both = new CountDownLatch(2);
        Callable<Boolean> meetOther = () -> {
            both.countDown();
            return both.await(2, TimeUnit.SECONDS);
        };
        Future<Boolean> first = SdkHelper.getWorkerExecutor().submit(meetOther);
        Future<Boolean> second = SdkHelper.getWorkerExecutor().submit(meetOther);
        assertTrue(first.get() && second.get());
    }

    @Test
    public void startSendsStatsSnapshotAndOkClearsIt() throws Exception {
        // The seeded counters give the expected rates as ratios scaled by 10000: 60 of 100
        // requests is 6000, 30 shows of 60 successes is 5000, and 3 clicks of 30 shows is 1000.
        AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", 100);
        AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_SUCCESS_COUNT", 60);
        AdReporter.putStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 30);
        AdReporter.putStat(context, "DM_SDK_ADS_AD_CLICK_COUNT", 3);
        AdReporter.putStat(context, "DM_SDK_ADS_FILL_DELAY_TIME", 9000L);
        HeartbeatReporter reporter = HeartbeatReporter.ReporterHolder.instance;
        // Channel 2 is the one started channel the first beat is expected to carry.
        reporter.adapters = new java.util.ArrayList<>(Arrays.asList(2));

        TimingConfig.heartbeatInterval = 300;
        reporter.start();

        // Two beats plus a cleared snapshot show that an OK answer was handled; the first beat
        // holds the seeded stats and the stored request counter is back to 0.
        waitFor(() -> server.received("/heartbeat").size() >= 2 && reporter.eventStats == null);
        Heartbeat.HeartbeatRequest beat = server.heartbeats().get(0);
        assertEquals(100, beat.getEventStats().getRequestTimes());
        assertEquals(6000, beat.getEventStats().getBiddingRate());
        assertEquals(5000, beat.getEventStats().getImpRate());
        assertEquals(1000, beat.getEventStats().getClickRate());
        // The average fill lag is expected to be 0 even though 9000 is stored.
        assertEquals(0, beat.getEventStats().getImpLagAvg());
        assertEquals(Arrays.asList(2), beat.getAdaptersList());
        assertEquals(context.getPackageName(), beat.getApp().getPackageName());
        assertEquals(0, (int) (Integer) AdReporter.getStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", -1));
        assertTrue(HeartbeatReporter.heartbeatScheduled);
        // The channels started are sent once.
        assertEquals(0, server.heartbeats().get(1).getAdaptersCount());
    }

    @Test
    public void okAnswerDeletesErrorLogAndNonOkKeepsSnapshotAndLog() throws Exception {
        HeartbeatReporter reporter = HeartbeatReporter.ReporterHolder.instance;
        File log = File.createTempFile("errors", ".log");
        Stats.EventStats snapshot = Stats.EventStats.newBuilder().setRequestTimes(7).build();
        reporter.eventStats = snapshot;
        server.heartbeatCode = Status.StatusCode.ERROR;
        // Under an ERROR answer the beat still carries the one log entry and the snapshot's 7
        // requests, but afterwards the log file remains and the same snapshot object stays
        // pending.
        reporter.submitHeartbeat(Collections.singletonList(DMLog.LogInfo.newBuilder().setMsg("e").build()), new ErrorLogReporter(log));
        waitFor(() -> server.received("/heartbeat").size() == 1);
        // Gives the answer time to be handled after the request is recorded, so the checks below
        // don't run before a deletion could happen.
        Thread.sleep(200);
        assertTrue(log.exists());
        assertSame(snapshot, reporter.eventStats);
        assertEquals(1, server.heartbeats().get(0).getLogInfoCount());
        assertEquals(7, server.heartbeats().get(0).getEventStats().getRequestTimes());

        // Once the answer is OK, a beat with no log entries deletes the log file and clears the
        // snapshot.
        server.heartbeatCode = Status.StatusCode.OK;
        reporter.submitHeartbeat(null, new ErrorLogReporter(log));
        waitFor(() -> !log.exists() && reporter.eventStats == null);
    }

    @Test
    public void restartOnlyAfterFirstScheduledBeat() throws Exception {
        TimingConfig.heartbeatInterval = 200;
        HeartbeatReporter reporter = HeartbeatReporter.ReporterHolder.instance;
        // Before any scheduled beat, restartHeartbeat sends nothing: 500 ms is two and a half 200
        // ms intervals with no request.
        reporter.restartHeartbeat();
        Thread.sleep(500);
        assertEquals(0, server.received("/heartbeat").size());

        // With the flag set, the same call starts sending.
        HeartbeatReporter.heartbeatScheduled = true;
        reporter.restartHeartbeat();
        waitFor(() -> server.received("/heartbeat").size() >= 1);
    }

    @Test
    public void noRequestsLeaveStatsAsTheyWere() {
        HeartbeatReporter reporter = HeartbeatReporter.ReporterHolder.instance;
        Stats.EventStats snapshot = Stats.EventStats.newBuilder().setRequestTimes(3).build();
        reporter.eventStats = snapshot;
        // With zero requests, collectEventStats keeps the old snapshot and leaves the stored show
        // count at 4 rather than resetting it.
        AdReporter.putStat(context, "DM_SDK_ADS_REQUEST_AD_COUNT", 0);
        AdReporter.putStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 4);
        reporter.collectEventStats(context);
        assertSame(snapshot, reporter.eventStats);
        assertEquals(4, (int) (Integer) AdReporter.getStat(context, "DM_SDK_ADS_AD_SHOW_COUNT", 0));
    }

    @Test
    public void configInfoFromStoreElseFromMemory() {
        // With nothing in the store, the builders fall back to the in-memory versions; once the
        // store holds values those win, including the effective time of 42.
        ConfigHolder.configVersion = "mem-1";
        PlatformConfig.configVersion = "mem-2";
        assertEquals("mem-1", SdkHelper.buildConfigInfo(context).getConfigVersion());
        assertEquals("mem-2", SdkHelper.buildPlatformConfigInfo(context).getConfigVersion());
        AdReporter.putValue(context, "DM_SDK_COMMON_CONFIG_VERSION", "v3");
        AdReporter.putValue(context, "DM_SDK_COMMON_CONFIG_TIME", 42L);
        AdReporter.putValue(context, "DM_SDK_PLATFORM_CONFIG_VERSION", "p4");
        assertEquals("v3", SdkHelper.buildConfigInfo(context).getConfigVersion());
        assertEquals(42L, SdkHelper.buildConfigInfo(context).getEffectiveTime());
        assertEquals("p4", SdkHelper.buildPlatformConfigInfo(context).getConfigVersion());

        // buildAppInfo reports this app's package name and version name.
        MyApp.App app = SdkHelper.buildAppInfo(context);
        assertEquals(context.getPackageName(), app.getPackageName());
        assertEquals("3.5.9", app.getAppVersion());
    }
}
