/*
 * Exercises AlertWorker through a test WorkManager against a local HTTP alerts server,
 * stubs.AlertServer, that serves a temporary JSONL file. Each test first stores the prefs a
 * registration would and schedules the work, then forces queued work to run with the TestDriver.
 * It then checks the notifications Robolectric recorded, the "since" pref, and whether the CHAIN
 * or BACKSTOP unique work is still enqueued. Setup order matters: the test WorkManager is
 * initialised before anything schedules, and the server is started before its port is read into
 * url.
 */
package com.jallalix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AlertServer;

/** Runs the workers through WorkManager against the alerts server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AlertWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SumfolioNativePlugin.prefs(app);
    /**
     * Taken when the instance is built, before register stores it, so tests can compare the stored
     * "since" against this exact value.
     */
    private final long since = System.currentTimeMillis();
    private Path file;
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Must run before AlertWorker.schedule so WorkManager.getInstance returns the test
        // instance whose TestDriver run() uses.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        file = Files.createTempFile("alerts", ".jsonl");
        // Port 0 takes a free port. "t0k" is the only bearer token the server answers with alerts;
        // any other token gets a 401.
        server = AlertServer.start(0, "t0k", file);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        Files.delete(file);
    }

    /** What registerAlerts does: the prefs, then the chain and the backstop. */
    private void register(String baseUrl, String token) {
        // apply() updates the in-memory prefs at once, so the scheduled worker sees these values.
        prefs.edit().putString("token", token).putString("baseUrl", baseUrl).putLong("since", since).apply();
        AlertWorker.schedule(app);
    }

    private List<WorkInfo> works(String uniqueWork) throws Exception {
        // Blocks on the future; lists every entry of the unique work, finished and cancelled ones
        // included.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
    }

    private boolean queued(String uniqueWork) throws Exception {
        // Only ENQUEUED entries count, so a chain that finished without re-queuing reads as false.
        return works(uniqueWork).stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED);
    }

    /** Runs what is queued: the network is there and a backstop period is over. */
    private void run(String uniqueWork) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo w : works(uniqueWork)) {
            if (w.getState() != WorkInfo.State.ENQUEUED) continue;
            // Periodic work also waits for its period; one-time work only needs its constraints
            // met.
            if (w.getPeriodicityInfo() != null) driver.setPeriodDelayMet(w.getId());
            driver.setAllConstraintsMet(w.getId());
        }
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Values go in unescaped, so messages must not contain quotes or backslashes.
     */
    private static String alert(String id, String severity, String kind, String message, long at) {
        return String.format("{\"id\":\"%s\",\"severity\":\"%s\",\"kind\":\"%s\",\"message\":\"%s\",\"at\":%d}",
            id, severity, kind, message, at);
    }

    @Test
    public void pollPostsNewAlertsAndMovesSince() throws Exception {
        // The server returns only lines with at > since, so a0 is dropped. The test then expects
        // a1 and a2 only: the second a1 line gives the first notification its text "first again"
        // instead of adding a third.
        Files.write(file, List.of(alert("a0", "info", "old", "before registration", since - 1000),
            alert("a1", "critical", "drawdown", "first", since + 1), alert("a2", "warning", "price", "second", since + 2),
            alert("a1", "critical", "drawdown", "first again", since + 3)));
        register(url, "t0k");
        // Read after registering, so a since inside [before, now] can only come from the "now" of
        // the server's reply.
        long before = System.currentTimeMillis();
        run(AlertWorker.CHAIN);

        List<Notification> posted = posted();
        assertEquals(2, posted.size());
        Notification a1 = posted.get(0);
        assertEquals("Sumfolio critical: drawdown", a1.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first again", a1.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlertWorker.CHANNEL, a1.getChannelId());
        assertEquals(R.drawable.ic_stat_sumfolio, a1.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(a1.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Sumfolio warning: price", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        long now = prefs.getLong("since", 0);
        assertTrue(now >= before && now <= System.currentTimeMillis());
        assertTrue(queued(AlertWorker.CHAIN));
    }

    @Test
    public void rejectedTokenWipesAndCancels() throws Exception {
        // A token the server does not accept, so the poll gets a 401.
        register(url, "stale");
        run(AlertWorker.CHAIN);
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(queued(AlertWorker.CHAIN) || queued(AlertWorker.BACKSTOP));
    }

    @Test
    public void failedPollKeepsSinceAndQueuesNext() throws Exception {
        // First failure: a base URL under an unserved path, so the poll fails without a 401.
        register(url + "/elsewhere", "t0k");
        run(AlertWorker.CHAIN);
        assertEquals(since, prefs.getLong("since", 0));
        assertTrue(queued(AlertWorker.CHAIN));

        // Second failure: nothing listens on the port any more.
        server.stop(0);
        register(url, "t0k");
        run(AlertWorker.CHAIN);
        assertEquals(since, prefs.getLong("since", 0));
        assertTrue(queued(AlertWorker.CHAIN));
    }

    @Test
    public void unregisteredPollDoesNothing() throws Exception {
        // Scheduled without any stored prefs.
        AlertWorker.schedule(app);
        run(AlertWorker.CHAIN);
        assertTrue(posted().isEmpty());
        assertFalse(queued(AlertWorker.CHAIN));
    }

    @Test
    public void backstopRevivesTheChainOnlyWhileRegistered() throws Exception {
        register(url, "t0k");
        // Drops the chain so only the backstop can bring it back.
        WorkManager.getInstance(app).cancelUniqueWork(AlertWorker.CHAIN);
        run(AlertWorker.BACKSTOP);
        assertTrue(queued(AlertWorker.CHAIN));

        // Clearing prefs is the unregistered state, so the backstop must now leave the chain
        // cancelled.
        prefs.edit().clear().apply();
        WorkManager.getInstance(app).cancelUniqueWork(AlertWorker.CHAIN);
        run(AlertWorker.BACKSTOP);
        assertFalse(queued(AlertWorker.CHAIN));
    }
}
