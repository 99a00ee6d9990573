package com.wellevio.shop;

import android.content.Intent;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native capabilities the website can ask the app for: app info, the
 * settings screen, keeping the screen on, and pairing the print agent.
 */
@CapacitorPlugin(name = "Wellevio")
public final class WellevioPlugin extends Plugin {

    @PluginMethod
    public void info(PluginCall call) {
        Prefs prefs = new Prefs(getContext());
        JSObject data = new JSObject();
        // PrintAgent sends the same version string in its heartbeat and pairing requests.
        data.put("version", "1.0.0");
        data.put("versionCode", 1);
        data.put("alerts", prefs.alertsOn());
        data.put("connected", prefs.token() != null);
        // Stays 0 until the stream in this process reports a count.
        data.put("waiting", OrderService.waiting);
        call.resolve(data);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().startActivity(new Intent(getContext(), SettingsActivity.class));
        call.resolve();
    }

    /** Keeps the screen on when the page asks for it and settings allow it. */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // "on" defaults to true, and a null value counts as false.
        boolean want = Boolean.TRUE.equals(call.getBoolean("on", true));
        // Settings can only veto keeping the screen on; a request to turn it off always clears the
        // flag.
        boolean allowed = want && new Prefs(getContext()).keepAwake();
        // Window flags must be changed on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (allowed) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }

    /**
     * Pairs the print agent with a code from the website and restarts the
     * service. Rejects with "code" when pairing fails.
     */
    @PluginMethod
    public void connect(PluginCall call) {
        String code = call.getString("code", "");
        // Pairing does network I/O, so it runs off the calling thread, and the call is settled
        // from there.
        new Thread(() -> {
            String restaurant = PrintAgent.pair(getContext(), new Prefs(getContext()), code);
            if (restaurant == null) {
                call.reject("code");
                return;
            }
            OrderService.refresh(getContext());
            JSObject data = new JSObject();
            data.put("restaurant", restaurant);
            call.resolve(data);
        }).start();
    }
}
