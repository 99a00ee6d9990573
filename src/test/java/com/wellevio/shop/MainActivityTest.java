/*
 * Drives MainActivity through launches and new intents and checks what it starts and shows. The
 * cases cover the first page load, the plugin and notification channels, the notification
 * permission request, whether OrderService is started, keeping the screen on for board pages, the
 * board intent's lock-screen flags, the settings extra, and the update dialog. Each case sets
 * stored prefs or stub server data before the launch it depends on.
 */
package com.wellevio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends ShopTest {

    private ActivityController<MainActivity> launch(Intent intent) {
        return launch(intent, false);
    }

    /**
     * The grant has to come before the launch, because the activity decides at start whether to
     * request it.
     */
    private ActivityController<MainActivity> launch(Intent intent, boolean notificationsAllowed) {
        if (notificationsAllowed) shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        return Start.launch(intent.setClass(app, MainActivity.class));
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static boolean keptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * getNextStartedService removes the intent it returns, so each call sees only the next start;
     * null means nothing was started.
     */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test public void startLoadsTheOriginWithThePluginChannelsPermissionAndService() {
        MainActivity activity = launch(new Intent()).get();
        assertEquals("http://localhost:8080", loaded(activity));
        assertNotNull(activity.getBridge().getPlugin("Wellevio"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"running", "orders", "updates"}) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        // Launched without the grant, so the activity is expected to ask for POST_NOTIFICATIONS.
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(OrderService.class.getName(), started());
    }

    @Test public void grantedPermissionIsNotAskedForAndNothingToDoStartsNoService() {
        // With alerts off and notifications already granted there is neither a permission request
        // nor a service start.
        prefs.setAlertsOn(false);
        MainActivity activity = launch(new Intent(), true).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(started());
    }

    @Test public void boardPagesKeepTheScreenOnWhileTheSettingAllows() {
        MainActivity activity = launch(new Intent()).get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Board pages include a trailing slash, a query string and a locale prefix; all must keep
        // the screen on.
        for (String page : new String[]{"/dashboard", "/dashboard/kitchen", "/dashboard/kitchen/ready/",
                "/dashboard/tables", "/zh/dashboard/till", "/zh-hant/dashboard/kitchen"}) {
            client.doUpdateVisitedHistory(webView, "http://localhost:8080" + page + "?x=1", false);
            assertTrue(page, keptOn(activity));
        }
        // A dashboard page outside the board set clears the flag again.
        client.doUpdateVisitedHistory(webView, "http://localhost:8080/dashboard/orders", false);
        assertFalse(keptOn(activity));
        // With the setting off even a board page does not keep the screen on.
        prefs.setKeepAwake(false);
        client.doUpdateVisitedHistory(webView, "http://localhost:8080/dashboard", false);
        assertFalse(keptOn(activity));
    }

    @Test public void boardIntentShowsTheDashboardOverTheLockScreenUntilAnotherIntent() {
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();
        // The board extra arrives through onNewIntent, loads the dashboard and turns on
        // show-when-locked and turn-screen-on.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("board", true));
        assertEquals("http://localhost:8080/dashboard", loaded(activity));
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        // A later intent without the extra clears both flags.
        controller.newIntent(new Intent(app, MainActivity.class));
        assertFalse(shadowOf(activity).getShowWhenLocked() || shadowOf(activity).getTurnScreenOn());
    }

    @Test public void settingsExtraOpensSettingsAtLaunchAndLater() {
        // Settings opens both when the extra comes with the launch and when it comes later through
        // a new intent.
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("settings", true), true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("settings", true));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void newerVersionIsOfferedOncePerVersionCode() throws Exception {
        // A versionCode of 2 is above the installed 1, so the start-up check offers it.
        serve("latest.versionCode", "2", "latest.version", "1.1.0", "latest.url", "http://localhost:8080/app.apk");
        MainActivity activity = launch(new Intent(), true).get();
        // The fetch runs off the main thread, so the test polls until the dialog appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button starts a view intent for the served download URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://localhost:8080/app.apk", download.getDataString());

        ShadowAlertDialog.reset();
        // The same versionCode was stored when the dialog was shown, so an unforced offer shows
        // nothing.
        Updates.offer(activity, Updates.fetch(activity), false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void versionNotNewerOrServerUnreachableOffersNothing() throws Exception {
        // Served without version data, so fetch returns null.
        serve();
        MainActivity activity = launch(new Intent()).get();
        Updates.offer(activity, Updates.fetch(activity), false);
        // With the server stopped fetch fails and returns null, so even a forced offer shows
        // nothing.
        server.stop();
        Updates.offer(activity, Updates.fetch(activity), true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
