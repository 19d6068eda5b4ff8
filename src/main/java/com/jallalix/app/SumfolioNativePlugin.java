/*
 * Capacitor plugin that lets the web layer start and stop alert polling, read alert status and
 * open URLs in other apps. registerAlerts stores the token, base URL and cursor in the private
 * preferences file that AlertWorker reads, then schedules the work; unregisterAlerts clears that
 * file and cancels the work. Status reports registration by whether a token is stored.
 */
package com.jallalix.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "SumfolioNative",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class SumfolioNativePlugin extends Plugin {

    // AlertWorker reads through this same method, so both sides always agree on the file name.
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sumfolio", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void registerAlerts(PluginCall call) {
        String token = call.getString("token");
        String baseUrl = call.getString("baseUrl");
        if (token == null || baseUrl == null) {
            call.reject("token and baseUrl are required");
            return;
        }
        // "since" is set to now so the first poll skips alerts raised before registration.
        prefs(getContext()).edit()
            .putString("token", token)
            .putString("baseUrl", baseUrl)
            .putLong("since", System.currentTimeMillis())
            .apply();
        // Polling is scheduled before the permission prompt, so it runs even if the user denies
        // notifications; alerts are then dropped in AlertWorker.notify.
        AlertWorker.schedule(getContext());
        // POST_NOTIFICATIONS is a runtime permission only from API 33; when requested, the call is
        // resolved in afterPermission whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterPermission");
        } else {
            call.resolve(status());
        }
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void unregisterAlerts(PluginCall call) {
        // Clears every key in the file, including the cursor, so a later registration starts
        // fresh.
        prefs(getContext()).edit().clear().apply();
        AlertWorker.cancel(getContext());
        call.resolve();
    }

    @PluginMethod
    public void alertStatus(PluginCall call) {
        call.resolve(status());
    }

    /** Opens a URL with an external app such as the device browser. */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("url is required");
            return;
        }
        // Rejects rather than crashing when no installed app handles the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app can open " + url);
        }
    }

    private JSObject status() {
        JSObject result = new JSObject();
        result.put("registered", prefs(getContext()).getString("token", null) != null);
        result.put(
            "notifications",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED
        );
        return result;
    }
}
