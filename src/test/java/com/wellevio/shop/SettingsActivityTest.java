/*
 * Opens SettingsActivity over stored prefs and checks that each control shows its value and stores
 * changes, including the volume offset, the link status text and a preview that stops by itself.
 * Two further cases check that turning alerts off stops an unpaired service, and that the boot
 * receiver opens MainActivity only when boot start is set.
 */
package com.wellevio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends ShopTest {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test public void showsTheStoredValuesAndStoresEachChange() {
        prefs.setSound(Prefs.SOUND_SIREN);
        prefs.setVolume(40);
        prefs.setKeepAwake(false);
        prefs.setBootStart(true);
        prefs.setPairing("token", "Demo Bistro");
        // signedOut is the third link state and shows as "Signed out" under the pairing line.
        prefs.setLinkState("signedOut");
        SettingsActivity screen = open();
        assertEquals("Settings", screen.getTitle().toString());
        assertTrue(((CompoundButton) screen.findViewById(R.id.alerts)).isChecked());
        assertEquals(R.id.siren, ((RadioGroup) screen.findViewById(R.id.sound)).getCheckedRadioButtonId());
        // A stored volume of 40 appears as progress 30.
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.volume)).getProgress());
        assertFalse(((CompoundButton) screen.findViewById(R.id.keep_awake)).isChecked());
        assertTrue(((CompoundButton) screen.findViewById(R.id.boot_start)).isChecked());
        assertEquals("Print agent: Demo Bistro\nSigned out", ((TextView) screen.findViewById(R.id.status)).getText().toString());

        ((RadioGroup) screen.findViewById(R.id.sound)).check(R.id.bell);
        ((SeekBar) screen.findViewById(R.id.volume)).setProgress(90);
        // Each click flips a toggle: keep-awake goes from false to true and boot start from true
        // to false.
        screen.findViewById(R.id.keep_awake).performClick();
        screen.findViewById(R.id.boot_start).performClick();
        assertEquals(Prefs.SOUND_BELL, prefs.sound());
        assertEquals(100, prefs.volume());
        assertTrue(prefs.keepAwake());
        assertFalse(prefs.bootStart());

        screen.findViewById(R.id.preview).performClick();
        assertTrue(vibrating());
        // The preview is short: after 2600 ms it has stopped vibrating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertFalse(vibrating());
    }

    @Test public void alertsOffStopsTheServiceWhenUnpaired() {
        OrderService.start(app);
        Start.host();
        // Alerts start on, so the click turns them off and refreshes the service, which has
        // nothing left to do without a pairing.
        open().findViewById(R.id.alerts).performClick();
        assertFalse(prefs.alertsOn());
        Start.host();
        assertTrue(Start.services.isEmpty());
    }

    @Test public void bootStartsTheAppOnlyWhenSet() throws Exception {
        // Without boot start the broadcast opens nothing; once set, the same broadcast opens
        // MainActivity.
        Start.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.setBootStart(true);
        Start.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
