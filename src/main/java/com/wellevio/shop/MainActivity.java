package com.wellevio.shop;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    // Board pages: /dashboard and its kitchen, ready, tables and till
    // screens, optionally under a zh or zh-hant locale prefix.
    static final Pattern BOARD = Pattern.compile(
        "^/(zh/|zh-hant/)?dashboard(/kitchen(/ready)?|/tables|/till)?/?$");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(WellevioPlugin.class);
        super.onCreate(savedInstanceState);

        // The channel must exist before the first notification is posted.
        OrderService.channels(this);

        // Screen handling follows each settled history entry.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            // This also fires for in-page history changes, so client-side navigation updates the
            // screen flag too.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                super.doUpdateVisitedHistory(view, url, reload);
                screen(url);
            }
        });

        // Handles the launch intent here; intents that arrive later go through onNewIntent.
        overLockScreen(getIntent());
        openSettingsIfAsked(getIntent());

        // Android 13+ needs the notification permission at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !Permissions.notifications(this)) {
            // Whatever the user answers, onRequestPermissionsResult starts the service again.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // The service is also started from onResume and after the permission answer.
        OrderService.start(this);

        // The update check runs off the UI thread. Its result is shown on the UI thread only if
        // the activity is not finishing.
        new Thread(() -> {
            Updates.Latest latest = Updates.fetch(this);
            runOnUiThread(() -> {
                if (!isFinishing()) Updates.offer(this, latest, false);
            });
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        OrderService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overLockScreen(intent);
        openSettingsIfAsked(intent);
        if (intent.getBooleanExtra("board", false)) {
            // A "board" intent always lands on the dashboard root, whatever page was open.
            bridge.getWebView().loadUrl(Api.origin(this) + "/dashboard");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        OrderService.start(this);
    }

    /** Opens the settings screen when the intent carries the "settings" extra. */
    private void openSettingsIfAsked(Intent intent) {
        if (intent != null && intent.getBooleanExtra("settings", false)) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    /**
     * Show over the lock screen and turn the screen on only when the
     * intent carries the "board" extra.
     */
    private void overLockScreen(Intent intent) {
        boolean board = intent != null && intent.getBooleanExtra("board", false);
        // These setters exist only from API 27, so older versions get neither effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Passing false clears the flags, so a later intent without "board" undoes them.
            setShowWhenLocked(board);
            setTurnScreenOn(board);
        }
    }

    /** Keeps the screen on while a board page is shown and the
     *  keep-awake preference is set; clears the flag otherwise. */
    private void screen(String url) {
        String path;
        // Only the path is matched. Example: "/zh/dashboard/kitchen/" matches, while
        // "/dashboard/kitchen/x" does not.
        try { path = Uri.parse(url).getPath(); } catch (Exception e) { path = ""; }
        // The preference is read again on every navigation, so a change applies from the next page
        // on.
        boolean onBoard = new Prefs(this).keepAwake()
            && path != null && BOARD.matcher(path).matches();
        // Window flags are changed on the UI thread.
        runOnUiThread(() -> {
            if (onBoard) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }
}
