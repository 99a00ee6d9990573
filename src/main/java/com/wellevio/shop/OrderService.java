package com.wellevio.shop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Foreground service with two jobs:
 *
 *   1. Hold the order stream open and sound the alarm while orders are
 *      waiting, also while the screen is off.
 *
 *   2. Run the print agent: claim jobs, print them on local printers,
 *      acknowledge.
 *
 * START_STICKY brings the service back after the system kills it; the print
 * journal keeps claimed and printed jobs across the restart. One partial wake
 * lock is held for the life of the service.
 *
 * The stream reconnects after a failure with a backoff of 2s doubling to 30s,
 * reset on a good connect.
 */
public final class OrderService extends Service {

    static final int ID_RUNNING = 1;
    static final int ID_ORDER = 2;
    public static final String CH_RUNNING = "running"; // low importance, always present
    public static final String CH_ORDERS = "orders";   // high importance: lockscreen, DND bypass

    /** How many orders are waiting, as last reported by the stream; 0 once the service stops. */
    public static volatile int waiting = 0;
    /** The number of the newest waiting order. */
    public static volatile String newest = "";

    private Prefs prefs;
    private Alarm alarm;
    private volatile boolean running;
    private Thread streamThread;
    private Thread printThread;
    private PowerManager.WakeLock wake;
    private volatile HttpURLConnection live;

    public static void start(Context context) {
        Prefs prefs = new Prefs(context);
        // Nothing to do when alerts are off and the print agent is unpaired. A start the system
        // refuses is dropped silently below.
        if (!prefs.alertsOn() && prefs.token() == null) return;
        Intent intent = new Intent(context, OrderService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, OrderService.class));
    }

    /** Restarts the service, or only stops it when there is nothing to do. */
    public static void refresh(Context context) {
        Prefs prefs = new Prefs(context);
        if (!prefs.alertsOn() && prefs.token() == null) {
            stop(context);
        } else {
            stop(context);
            start(context);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        alarm = Alarm.shared(this);
        channels(this);
    }

    /**
     * Every start command must call startForeground, because a service started with
     * startForegroundService is stopped by the system if it does not do so promptly.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification note = runningNotification(this, getString(R.string.running_text));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID_RUNNING, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID_RUNNING, note);
        }
        // A repeated start command only refreshes the notification. The guard stops it from
        // creating a second pair of threads and a second wake lock.
        if (!running) {
            running = true;
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wellevio:orders");
            wake.acquire();
            streamThread = new Thread(this::streamLoop, "wellevio-stream");
            printThread = new Thread(this::printLoop, "wellevio-print");
            streamThread.start();
            printThread.start();
        }
        return START_STICKY;
    }

    /**
     * running goes false first so neither loop reconnects or polls again. Disconnecting the live
     * connection unblocks a readLine in the stream thread, and the interrupts end any pause early.
     */
    @Override public void onDestroy() {
        running = false;
        HttpURLConnection connection = live;
        if (connection != null) connection.disconnect();
        if (streamThread != null) streamThread.interrupt();
        if (printThread != null) printThread.interrupt();
        alarm.stop();
        cancelOrderAlert();
        // The alert is gone, so the next instance's first count raises it again.
        waiting = 0;
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    // -- The order stream -------------------------------------------------

    private void streamLoop() {
        // Backoff runs 2s, 4s, 8s, 16s, then stays at 30s. Only a 200 response resets it.
        long delay = 2000;
        while (running) {
            // With alerts off, no connection is held; the setting is checked again every 10s.
            if (!prefs.alertsOn()) {
                pause(10000);
                continue;
            }
            String bearer = prefs.token();
            // The cookie is read only when there is no bearer token; the token wins when both
            // exist.
            String cookie = bearer == null ? Api.cookies(this) : null;
            if (bearer == null && (cookie == null || cookie.isEmpty())) {
                setLink("signedOut");
                pause(15000);
                continue;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(Api.origin(this) + "/api/dashboard/stream?alert=1")
                        .openConnection();
                live = connection;
                connection.setConnectTimeout(10000);
                // A stream that stays silent for 45s throws here and goes through the backoff like
                // any other failure.
                connection.setReadTimeout(45000);
                connection.setRequestProperty("Accept", "text/event-stream");
                connection.setRequestProperty("User-Agent", Api.userAgent());
                if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
                else connection.setRequestProperty("Cookie", cookie);

                int code = connection.getResponseCode();
                // The continue still runs the finally block, so the connection is closed. This
                // wait does not grow the backoff.
                if (code == 401) {
                    setLink("signedOut");
                    pause(30000);
                    continue;
                }
                if (code != 200) throw new IOException("status " + code);

                setLink("connected");
                delay = 2000;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // The running check sits between lines only; while readLine blocks, shutdown
                // relies on the disconnect in onDestroy.
                while (running && (line = reader.readLine()) != null) {
                    if (!line.startsWith("data:")) continue;
                    // Strips the "data:" prefix. A line that is not valid JSON throws and drops
                    // the connection into the backoff.
                    JSONObject data = new JSONObject(line.substring(5).trim());
                    if (data.has("waiting")) onWaiting(data.optInt("waiting"), data.optString("newest", ""));
                }
                // A stream that ends cleanly reconnects at once.
                continue;
            } catch (Exception ignored) {
                // Any failure: back off and reconnect.
            } finally {
                if (connection != null) connection.disconnect();
                live = null;
            }
            // After shutdown, the link state is left as it was rather than set to offline.
            if (!running) return;
            setLink("offline");
            pause(delay);
            delay = Math.min(30000, delay * 2);
        }
    }

    /**
     * Runs on the stream thread. The static fields it sets are also read by WellevioPlugin.info.
     */
    private void onWaiting(int count, String newestNumber) {
        int before = waiting;
        waiting = count;
        newest = newestNumber;
        // A count of 0, or alerts switched off, silences the alarm and removes the heads-up.
        if (count > 0 && prefs.alertsOn()) {
            alarm.start(prefs.sound(), prefs.volume());
            // Raise the heads-up when the count changes, not on every stream tick.
            if (count != before || before == 0) showOrderAlert(count, newestNumber);
        } else {
            alarm.stop();
            cancelOrderAlert();
        }
    }

    private void showOrderAlert(int count, String number) {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("board", true);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras each time.
        PendingIntent tap = PendingIntent.getActivity(this, ID_ORDER, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = count == 1 ? getString(R.string.alert_one) : getString(R.string.alert_many, count);
        String text = number.isEmpty() ? getString(R.string.alert_text)
                : getString(R.string.alert_text_number, number);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH_ORDERS) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_order)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(tap)
                // Raise the board over the lock screen.
                .setFullScreenIntent(tap, true)
                .addAction(new Notification.Action.Builder(null, getString(R.string.alert_open), tap).build());
        // Before API 26 there are no channels, so priority alone makes the alert a heads-up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setPriority(Notification.PRIORITY_MAX);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // The fixed ID_ORDER replaces the previous alert instead of stacking a new one.
        manager.notify(ID_ORDER, builder.build());

        // Light the screen for 10s; the timed lock releases itself.
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "wellevio:alert").acquire(10000);
        } catch (Exception ignored) {
        }
    }

    private void cancelOrderAlert() {
        getSystemService(NotificationManager.class).cancel(ID_ORDER);
    }

    // -- The print agent --------------------------------------------------

    private void printLoop() {
        PrintAgent agent = new PrintAgent(this, prefs);
        // Starting at 0 makes the first pass check at once; after that, checks run every 6h
        // (21,600,000 ms).
        long lastUpdateCheck = 0;
        while (running) {
            // round returns false only on a 401, so offline rounds never drop the pairing.
            if (prefs.token() != null && !agent.round()) {
                // The token was rejected: drop the pairing.
                prefs.clearPairing();
                setLink("disconnected");
            }
            if (System.currentTimeMillis() - lastUpdateCheck > Updates.EVERY_MS) {
                lastUpdateCheck = System.currentTimeMillis();
                Updates.check(this, false);
            }
            // Unpaired devices wait 15s; paired ones use the server's interval, clamped to 2s–15s
            // by the agent.
            pause(prefs.token() == null ? 15000 : agent.pollMs());
        }
    }

    private void setLink(String state) {
        // The write is skipped when the state is unchanged, so a loop repeating the same state
        // does not rewrite preferences.
        if (!state.equals(prefs.linkState())) prefs.setLinkState(state);
    }

    /**
     * An interrupt ends the sleep early and its flag is cleared here. The caller's loop then
     * re-checks running.
     */
    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    // -- Notifications ----------------------------------------------------

    static void channels(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        NotificationChannel running = new NotificationChannel(CH_RUNNING,
                context.getString(R.string.channel_running), NotificationManager.IMPORTANCE_LOW);
        running.setShowBadge(false);
        manager.createNotificationChannel(running);

        // Once a channel exists on a device, creating it again does not change its importance,
        // sound or DND bypass. Edits to these settings only reach fresh installs.
        NotificationChannel orders = new NotificationChannel(CH_ORDERS,
                context.getString(R.string.channel_orders), NotificationManager.IMPORTANCE_HIGH);
        // Sound comes from the looping alarm, not the channel.
        orders.setSound(null, null);
        orders.enableVibration(false);
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Order alerts must get through Do Not Disturb.
        orders.setBypassDnd(true);
        manager.createNotificationChannel(orders);

        manager.createNotificationChannel(new NotificationChannel("updates",
                context.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT));
    }

    static Notification runningNotification(Context context, String text) {
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code differs from the order alert's ID_ORDER, so the two PendingIntents stay
        // separate.
        PendingIntent tap = PendingIntent.getActivity(context, ID_RUNNING, open,
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent settings = PendingIntent.getActivity(context, 3,
                new Intent(context, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CH_RUNNING) : new Notification.Builder(context);
        return builder.setSmallIcon(R.drawable.ic_stat_order)
                .setContentTitle(context.getString(R.string.running_title))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(tap)
                .addAction(new Notification.Action.Builder(null,
                        context.getString(R.string.settings_title), settings).build())
                .build();
    }
}
