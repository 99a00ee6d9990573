/*
 * Reacts only to the boot-completed broadcast, and only while the stored boot-start setting is on,
 * by opening MainActivity.
 */
package com.wellevio.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app after a reboot when the "start after reboot" setting is on. MainActivity starts
 * the service in turn.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!new Prefs(context).bootStart()) return;
        // A receiver's context is not an activity, so the start needs FLAG_ACTIVITY_NEW_TASK to
        // open the activity in a task of its own.
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
