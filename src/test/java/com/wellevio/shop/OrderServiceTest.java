/*
 * Runs OrderService against the stub server and checks its notifications and link state. The cases
 * cover the foreground notification and its settings action, stopping once alerts are off and
 * nothing else is left to do, the ringing order alert on notification 2 until every order is
 * accepted, the session-cookie stream for an unpaired app, and the update notification with its
 * six-hour limit. start both requests the service and lets the test host run it before returning
 * the instance.
 */
package com.wellevio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.CookieManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderServiceTest extends ShopTest {

    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private OrderService start() {
        OrderService.start(app);
        Start.host();
        return (OrderService) Start.services.get(OrderService.class).get();
    }

    private static Intent target(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test public void runsInTheForegroundWithASettingsActionUntilNothingIsLeftToDo() {
        Notification running = shadowOf(start()).getLastForegroundNotification();
        assertEquals("running", running.getChannelId());
        assertEquals("Settings", running.actions[0].title.toString());
        // The foreground notification's first action opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), target(running.actions[0].actionIntent).getComponent().getClassName());

        // With alerts off and no pairing, a refresh leaves the service nothing to do, so it stops.
        prefs.setAlertsOn(false);
        OrderService.refresh(app);
        Start.host();
        assertTrue(Start.services.isEmpty());
    }

    @Test public void waitingOrdersRingAndAlertUntilNoneAreLeft() throws Exception {
        serve();
        // Pairing needs the token both on the server and in prefs.
        server.tokens.put("token", "Demo Bistro");
        prefs.setPairing("token", "Demo Bistro");
        server.placeOrder("1x Soup");
        server.placeOrder("2x Tea");
        start();
        await(() -> shadowOf(manager).getNotification(2) != null);
        Notification alert = shadowOf(manager).getNotification(2);
        assertEquals("orders", alert.getChannelId());
        // Two waiting orders give the title "2 orders waiting"; the text names order 1002, the
        // later of the two.
        assertEquals("2 orders waiting", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 1002", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open", alert.actions[0].title.toString());
        // The full-screen intent carries the board extra, which makes MainActivity show the
        // dashboard over the lock screen.
        assertTrue(target(alert.fullScreenIntent).getBooleanExtra("board", false));
        assertTrue(vibrating());
        assertEquals("connected", prefs.linkState());

        // A settings preview played while orders wait does not end the order vibration after the
        // preview's time has run out.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.preview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(vibrating());
        // A refresh with orders still waiting keeps the alert.
        OrderService.refresh(app);
        Start.host();
        await(() -> shadowOf(manager).getNotification(2) != null);

        // Once both orders are accepted the alert is removed and the vibration stops.
        server.accept("1001");
        server.accept("1002");
        await(() -> shadowOf(manager).getNotification(2) == null);
        assertFalse(vibrating());
    }

    @Test public void unpairedStreamUsesTheSessionCookieAndIsSignedOutWithoutAGoodOne() throws Exception {
        serve();
        // Unpaired, the stream authenticates with the session cookie; a wrong cookie leaves the
        // state at signedOut.
        CookieManager.getInstance().setCookie("http://localhost:8080", "session=wrong");
        start();
        await(() -> "signedOut".equals(prefs.linkState()));

        Start.stopAll();
        // After a restart with a valid session the same stream connects.
        CookieManager.getInstance().setCookie("http://localhost:8080", server.session);
        start();
        await(() -> "connected".equals(prefs.linkState()));
    }

    @Test public void newerVersionIsPostedOnTheUpdatesChannelAtMostEverySixHours() throws Exception {
        // A versionCode of 2 is above the installed 1, so the service posts the update
        // notification under id 3.
        serve("latest.versionCode", "2", "latest.url", "http://localhost:8080/app.apk");
        start();
        await(() -> shadowOf(manager).getNotification(3) != null);
        Notification update = shadowOf(manager).getNotification(3);
        assertEquals("updates", update.getChannelId());
        assertEquals("http://localhost:8080/app.apk", target(update.contentIntent).getDataString());

        manager.cancelAll();
        // The service's check has just stored its time, so an unforced check within six hours
        // fetches and posts nothing.
        Updates.check(app, false);
        assertNull(shadowOf(manager).getNotification(3));
    }
}
