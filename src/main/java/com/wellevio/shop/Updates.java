/*
 * Asks the server for its newest version and offers it only when its versionCode exceeds the
 * installed one. fetch does the network call and is shared by two consumers: offer shows a dialog
 * in an activity and remembers the versionCode it showed, while check is rate limited by a stored
 * timestamp and posts a notification. Both open the download URL through the same view intent.
 */
package com.wellevio.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * The update check: the server's newest version, offered by a dialog at app start and by a
 * notification on the "updates" channel from the service.
 */
public final class Updates {

    /** The installed versionCode, as in the manifest. */
    private static final int INSTALLED = 1;
    /**
     * Six hours is 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    static final long EVERY_MS = 6 * 60 * 60 * 1000L;
    private static final int ID_UPDATE = 3;

    /** The server's newest version. */
    public static final class Latest {
        public final String version;
        public final int versionCode;
        public final String url;
        Latest(String version, int versionCode, String url) {
            this.version = version; this.versionCode = versionCode; this.url = url;
        }
    }

    private Updates() {}

    /** The server's newest version, or null when the server does not tell it. Network I/O. */
    public static Latest fetch(Context ctx) {
        Api.Reply reply = Api.get(ctx, "/api/app/latest");
        // A failed reply or a body without versionCode gives null, which offer and check both
        // treat as nothing to offer.
        if (!reply.ok() || !reply.body.has("versionCode")) return null;
        return new Latest(reply.body.optString("version"), reply.body.optInt("versionCode"),
                reply.body.optString("url"));
    }

    /** Offers a newer version by a dialog, once per versionCode unless forced. */
    public static void offer(Activity activity, Latest latest, boolean force) {
        // With INSTALLED at 1, a server versionCode of 2 is offered and a versionCode of 1 or
        // lower is not.
        if (latest == null || latest.versionCode <= INSTALLED) return;
        Prefs prefs = new Prefs(activity);
        if (!force && prefs.updateDialogShownFor() == latest.versionCode) return;
        // Stored before the dialog is shown, so a dismissed or ignored dialog still counts and the
        // same versionCode is not offered again; a forced offer updates it too.
        prefs.setUpdateDialogShownFor(latest.versionCode);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_text, latest.version))
                .setPositiveButton(R.string.update_now, (dialog, which) -> activity.startActivity(download(latest)))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    /** Fetches at most every 6 hours unless forced, and posts a newer version as a notification. */
    public static void check(Context ctx, boolean force) {
        Prefs prefs = new Prefs(ctx);
        long now = System.currentTimeMillis();
        // A last check 2 hours ago gives 7,200,000 ms, below EVERY_MS, so nothing is fetched.
        if (!force && now - prefs.lastUpdateCheck() < EVERY_MS) return;
        Latest latest = fetch(ctx);
        // Stored even when fetch gave null, so an unreachable server is not asked again until the
        // interval has passed.
        prefs.setLastUpdateCheck(now);
        if (latest == null || latest.versionCode <= INSTALLED) return;

        PendingIntent tap = PendingIntent.getActivity(ctx, 4, download(latest),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From API 26 the notification must name a channel; older builders take none.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, "updates") : new Notification.Builder(ctx);
        builder.setSmallIcon(R.drawable.ic_stat_order)
                .setContentTitle(ctx.getString(R.string.update_title))
                .setContentText(ctx.getString(R.string.update_text, latest.version))
                .setContentIntent(tap)
                .setAutoCancel(true);
        // Posting under the same id replaces an earlier update notification rather than adding
        // another.
        ctx.getSystemService(NotificationManager.class).notify(ID_UPDATE, builder.build());
    }

    private static Intent download(Latest latest) {
        // NEW_TASK lets the intent be started from a non-activity context, such as through the
        // service's notification.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
