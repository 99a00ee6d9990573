/*
 * Wraps one private SharedPreferences file named "wellevio" with typed getters that supply a
 * default when a key is absent and setters that each write through apply(). Every instance opens
 * the same file through the application context, so values written through one instance are read
 * back by any other. Pairing counts as present while the token is non-null.
 */
package com.wellevio.shop;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Every persisted setting and the pairing state, kept in SharedPreferences.
 */
public final class Prefs {

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        // The application context keeps a Prefs from holding on to the Activity or Service that
        // created it.
        this.preferences = context.getApplicationContext()
                .getSharedPreferences("wellevio", Context.MODE_PRIVATE);
    }

    // -- Alerts -----------------------------------------------------------

    public boolean alertsOn() {
        // Defaults to true, so alerts stay on until explicitly turned off.
        return preferences.getBoolean("alerts", true);
    }

    public void setAlertsOn(boolean on) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putBoolean("alerts", on).apply();
    }

    public static final String SOUND_CHIME = "chime";
    public static final String SOUND_SIREN = "siren";
    public static final String SOUND_BELL = "bell";

    public String sound() {
        return preferences.getString("sound", SOUND_CHIME);
    }

    public void setSound(String sound) {
        preferences.edit().putString("sound", sound).apply();
    }

    /** Alarm volume; stored clamped to 10 to 100. */
    public int volume() {
        return preferences.getInt("volume", 90);
    }

    public void setVolume(int volume) {
        // Worked example: setVolume(150) stores 100, setVolume(0) stores 10, and setVolume(55)
        // stores 55.
        preferences.edit().putInt("volume", Math.max(10, Math.min(100, volume))).apply();
    }

    // -- Device behaviour -------------------------------------------------

    public boolean keepAwake() {
        return preferences.getBoolean("keepAwake", true);
    }

    public void setKeepAwake(boolean on) {
        preferences.edit().putBoolean("keepAwake", on).apply();
    }

    /** Start the app after a reboot. Off by default. */
    public boolean bootStart() {
        return preferences.getBoolean("bootStart", false);
    }

    public void setBootStart(boolean on) {
        preferences.edit().putBoolean("bootStart", on).apply();
    }

    // -- Pairing ----------------------------------------------------------

    public String token() {
        // Null when not paired.
        return preferences.getString("token", null);
    }

    public String restaurant() {
        return preferences.getString("restaurant", null);
    }

    public void setPairing(String token, String restaurant) {
        // Both keys go in one edit, so they are committed together.
        preferences.edit().putString("token", token).putString("restaurant", restaurant).apply();
    }

    public void clearPairing() {
        // After this, token() and restaurant() both return null.
        preferences.edit().remove("token").remove("restaurant").apply();
    }

    /** A new random 24-character instance id. */
    public static String newInstance() {
        // The UUID string is 36 characters with four hyphens. Removing the hyphens leaves 32 hex
        // digits, and the first 24 of those are kept.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    // -- Updates ----------------------------------------------------------

    public long lastUpdateCheck() {
        // 0 when no check has been recorded.
        return preferences.getLong("updateCheck", 0);
    }

    public void setLastUpdateCheck(long millis) {
        preferences.edit().putLong("updateCheck", millis).apply();
    }

    /** The version code the update dialog was last shown for. */
    public int updateDialogShownFor() {
        return preferences.getInt("updateShown", 0);
    }

    public void setUpdateDialogShownFor(int versionCode) {
        preferences.edit().putInt("updateShown", versionCode).apply();
    }

    /** "starting", "connected", "signedOut", "offline" or "disconnected". */
    public String linkState() {
        // "starting" is returned until the first setLinkState call.
        return preferences.getString("linkState", "starting");
    }

    public void setLinkState(String state) {
        preferences.edit().putString("linkState", state).apply();
    }
}
