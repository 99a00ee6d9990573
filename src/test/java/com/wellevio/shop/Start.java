package com.wellevio.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioTrack;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays Android's part for the app under Robolectric, the host, and nothing more. It
 * launches MainActivity, creates the services and activities the app asks Android to start,
 * passes page calls to Capacitor's bridge as the page's JavaScript does and prints each reply,
 * prints the notifications the app posts or removes, and keeps the loopers running.
 * Outside the default test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Robolectric has no ServiceWorkerController; Capacitor asks for one. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's track takes no 16-bit samples, so a static track never becomes playable. */
    @Implements(AudioTrack.class)
    public static class ShadowStaticAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            return size;
        }
    }

    static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    static final Map<Class<?>, ActivityController<?>> activities = new HashMap<>();
    private static final Map<Integer, String> shown = new HashMap<>();
    private static int callbacks;

    /** Launches MainActivity as Android does, with a WebView provider installed. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        stopAll();
        activities.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.put(MainActivity.class, controller);
        return controller;
    }

    /** Passes a page call to Capacitor's bridge and returns the bridge's reply. */
    static String call(MainActivity activity, String plugin, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        for (int i = 0; i < 400; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            sleep(50);
        }
        return null;
    }

    /** Creates the services and activities the app asked for, and stops the ones it stopped. */
    static void host() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(type(stop));
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = type(intent).asSubclass(Service.class);
            if (!services.containsKey(type)) services.put(type, Robolectric.buildService(type, intent).create());
            services.get(type).withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Class<?> type = type(intent);
            if (type == MainActivity.class && activities.containsKey(type)) {
                ((ActivityController<?>) activities.get(type)).newIntent(intent);
            } else if (type != null) {
                activities.put(type, Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
                System.out.println("opened " + type.getSimpleName());
            } else {
                System.out.println("asked to open " + intent.getAction() + " " + intent.getData());
            }
        }
    }

    /** Delivers a broadcast to the receivers that the manifest declares for it. */
    static void broadcast(Intent intent) throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    /** Destroys the services the host created. */
    static void stopAll() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    private static Class<?> type(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Prints each notification posted, changed or removed since the last look. */
    static void notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            now.put(posted.getId(), n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        now.forEach((id, text) -> { if (!text.equals(shown.get(id))) System.out.println("notification " + text); });
        shown.forEach((id, text) -> { if (!now.containsKey(id)) System.out.println("removed " + text); });
        shown.clear();
        shown.putAll(now);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The user answers the permission requests with yes; the web page's login left its cookie.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.BLUETOOTH_CONNECT");
        String cookie = System.getProperty("cookie", "");
        if (!cookie.isEmpty()) CookieManager.getInstance().setCookie(Api.origin(app), cookie);

        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
        System.out.println("loaded " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String page : System.getProperty("calls", "").split("\\|")) {
            if (page.isBlank()) continue;
            String[] call = page.trim().split("[. ]", 3);
            System.out.println(page.trim() + " -> "
                    + call(activity, call[0], call[1], call.length > 2 ? call[2] : "{}"));
        }
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "30"));
        AlertDialog shownDialog = null;
        while (System.currentTimeMillis() < end) {
            host();
            notifications();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != shownDialog && (shownDialog = dialog) != null) {
                System.out.println("dialog " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep(200);
        }
        stopAll();
    }
}
