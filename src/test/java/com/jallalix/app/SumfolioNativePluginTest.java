/*
 * Drives SumfolioNativePlugin through a MainActivity that Robolectric builds. Each call posts a
 * Capacitor-style JSON message to the WebView's "androidBridge" JavaScript interface and polls the
 * last script the WebView evaluated until the "window.Capacitor.fromNative(...)" reply for that
 * call id appears. Tests then check the reply's data or error together with the plugin's prefs and
 * the states of the CHAIN and BACKSTOP unique work. Setup initialises the test WorkManager and
 * sets a current WebView package before the activity is built.
 */
package com.jallalix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Calls the plugin as the web layer does: JSON messages to the bridge's androidBridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SumfolioNativePluginTest.NoServiceWorkers.class)
public class SumfolioNativePluginTest {
    /**
     * The base URL is only stored here; no test in this class runs the scheduled work, so nothing
     * connects to it.
     */
    private static final String REGISTER = "{\"token\":\"t0k\",\"baseUrl\":\"http://127.0.0.1:8080\"}";

    /** The host's part: Robolectric's WebView has no ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A controller whose settings are null and whose client setter does nothing; through
            // @Config it replaces the real getInstance for every test in this class.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    private int calls;

    @Before
    public void start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        PackageInfo webViewInfo = new PackageInfo();
        webViewInfo.packageName = "com.google.android.webview";
        webViewInfo.versionName = "130.0";
        // Sets the package that the shadowed WebView reports as current during activity setup.
        ShadowWebView.setCurrentWebViewPackage(webViewInfo);
        // setup() takes the activity through create, start and resume, which builds the bridge and
        // its WebView.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private String post(String method, String options) {
        // Ids run call1, call2 and so on within one test, so reply() can match each reply to its
        // own call.
        String id = "call" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
            + id + "\",\"pluginId\":\"SumfolioNative\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The plugin runs on the bridge's thread and posts its answer to the main looper. */
    private <T> T await(Callable<T> found) throws Exception {
        // Up to 3000 rounds, 10 ms apart, about 30 s. The sleep sits in the update clause, so the
        // first check happens without waiting.
        for (int i = 0; i < 3000; i++, Thread.sleep(10)) {
            // Runs what the plugin posted to the main looper, such as the evaluateJavascript
            // carrying the reply.
            shadowOf(Looper.getMainLooper()).idle();
            T result = found.call();
            if (result != null) return result;
        }
        throw new AssertionError("timed out");
    }

    private JSONObject reply(String id) throws Exception {
        return await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the most recent script is inspected, so each reply must be awaited before the
            // next call is posted or a later reply would hide it.
            if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
            // Strips the "window.Capacitor.fromNative(" prefix and the trailing ")" to leave the
            // JSON payload.
            return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
        });
    }

    private JSONObject call(String method, String options) throws Exception {
        // Granted before every call so registerAlerts answers at once; the permission-request test
        // uses post() directly to skip this.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return reply(post(method, options));
    }

    private WorkInfo.State state(String uniqueWork) throws Exception {
        // Looks only at the first entry of the unique work; throws if none was ever enqueued.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get().get(0).getState();
    }

    @Test
    public void launcherStartsMainActivityWithThePlugin() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.getBridge().getPlugin("SumfolioNative").getInstance() instanceof SumfolioNativePlugin);
    }

    @Test
    public void registerAlertsStoresAndSchedules() throws Exception {
        // baseUrl is missing, so the call is rejected and no token must be stored.
        JSONObject rejected = call("registerAlerts", "{\"token\":\"t0k\"}");
        assertEquals("token and baseUrl are required", rejected.getJSONObject("error").getString("message"));
        SharedPreferences prefs = SumfolioNativePlugin.prefs(app);
        assertNull(prefs.getString("token", null));

        long before = System.currentTimeMillis();
        JSONObject data = call("registerAlerts", REGISTER).getJSONObject("data");
        assertTrue(data.getBoolean("registered") && data.getBoolean("notifications"));
        assertEquals("t0k", prefs.getString("token", null));
        assertEquals("http://127.0.0.1:8080", prefs.getString("baseUrl", null));
        // since is set at registration time, not left at 0.
        assertTrue(prefs.getLong("since", 0) >= before);
        assertEquals(WorkInfo.State.ENQUEUED, state(AlertWorker.CHAIN));
        assertEquals(WorkInfo.State.ENQUEUED, state(AlertWorker.BACKSTOP));
    }

    @Test
    public void registerAlertsAsksForNotificationsAndAnswersAfter() throws Exception {
        // No permission has been granted here, so the plugin asks for it and holds its reply.
        String id = post("registerAlerts", REGISTER);
        ShadowActivity.PermissionsRequest asked = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // valueOf turns a null script into "null", so the check also passes before any script has
        // run.
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(id));
        // Denying the request releases the held reply: registration still succeeds, with
        // notifications false.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject data = reply(id).getJSONObject("data");
        assertTrue(data.getBoolean("registered"));
        assertFalse(data.getBoolean("notifications"));
    }

    @Test
    public void unregisterAlertsWipesAndCancels() throws Exception {
        call("registerAlerts", REGISTER);
        // success sits at the top level of the reply, not under data.
        assertTrue(call("unregisterAlerts", "{}").getBoolean("success"));
        assertTrue(SumfolioNativePlugin.prefs(app).getAll().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, state(AlertWorker.CHAIN));
        assertEquals(WorkInfo.State.CANCELLED, state(AlertWorker.BACKSTOP));
    }

    @Test
    public void alertStatusFollowsRegistration() throws Exception {
        assertFalse(call("alertStatus", "{}").getJSONObject("data").getBoolean("registered"));
        call("registerAlerts", REGISTER);
        assertTrue(call("alertStatus", "{}").getJSONObject("data").getBoolean("registered"));
    }

    @Test
    public void openExternalStartsAViewActivity() throws Exception {
        assertTrue(call("openExternal", "{\"url\":\"https://example.org/a\"}").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
        // A second call without a url gets an error reply instead of starting an activity.
        assertEquals("url is required", call("openExternal", "{}").getJSONObject("error").getString("message"));
    }
}
