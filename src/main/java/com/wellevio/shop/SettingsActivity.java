/*
 * Builds the settings screen from stored Prefs values and writes each change back the moment a
 * control changes. Toggles go through bind, the tone through parallel lists of names and radio
 * ids, and the volume through a seek bar offset by 10. The alerts toggle also calls
 * OrderService.refresh so the running service follows the new value. onResume rebuilds the pairing
 * and link status text each time the screen comes to the front.
 */
package com.wellevio.shop;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The settings only this screen changes, and the print agent's pairing and link state.
 * Each control shows the stored value and stores a change at once.
 */
public final class SettingsActivity extends AppCompatActivity {

    /**
     * SOUNDS and SOUND_IDS are parallel: index i of one matches index i of the other, so both must
     * be kept in the same order.
     */
    private static final List<String> SOUNDS =
            Arrays.asList(Prefs.SOUND_CHIME, Prefs.SOUND_SIREN, Prefs.SOUND_BELL);
    private static final int[] SOUND_IDS = {R.id.chime, R.id.siren, R.id.bell};
    /** Prefs.linkState values, in the order of R.array.link_states. */
    private static final List<String> STATES =
            Arrays.asList("starting", "connected", "signedOut", "offline", "disconnected");

    private Prefs prefs;
    private Alarm alarm;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        setContentView(R.layout.settings);
        prefs = new Prefs(this);
        alarm = Alarm.shared(this);

        bind(R.id.alerts, prefs.alertsOn(), on -> {
            prefs.setAlertsOn(on);
            OrderService.refresh(this);
        });
        bind(R.id.keep_awake, prefs.keepAwake(), prefs::setKeepAwake);
        bind(R.id.boot_start, prefs.bootStart(), prefs::setBootStart);

        RadioGroup sound = findViewById(R.id.sound);
        // A stored sound missing from SOUNDS gives indexOf -1, which Math.max turns into 0, so the
        // chime button is shown. The listener is attached afterwards, so this initial check writes
        // nothing back.
        sound.check(SOUND_IDS[Math.max(0, SOUNDS.indexOf(prefs.sound()))]);
        sound.setOnCheckedChangeListener((group, id) -> {
            for (int i = 0; i < SOUND_IDS.length; i++) if (SOUND_IDS[i] == id) prefs.setSound(SOUNDS.get(i));
        });

        // The bar runs 0 to 90 for volumes 10 to 100.
        SeekBar volume = findViewById(R.id.volume);
        // A stored volume of 40 puts the bar at 30.
        volume.setProgress(prefs.volume() - 10);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Progress 90 becomes volume 100, progress 0 becomes 10.
                prefs.setVolume(progress + 10);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });

        // The sound and volume are read from Prefs at click time, so the preview plays the current
        // choice.
        findViewById(R.id.preview).setOnClickListener(v -> alarm.preview(prefs.sound(), prefs.volume()));
    }

    /**
     * The status is rebuilt on every resume rather than once in onCreate, so the link state is
     * current when the user comes back.
     */
    @Override protected void onResume() {
        super.onResume();
        String restaurant = prefs.restaurant();
        // A state such as "signedOut" gives index 2 and shows the third entry of link_states; an
        // unknown state gives -1 and its raw value is shown instead.
        int state = STATES.indexOf(prefs.linkState());
        ((TextView) findViewById(R.id.status)).setText(
                (restaurant == null ? getString(R.string.not_paired) : getString(R.string.paired, restaurant))
                + "\n" + (state < 0 ? prefs.linkState() : getResources().getStringArray(R.array.link_states)[state]));
    }

    /**
     * The stored value is set before the listener is attached, so showing it does not store it
     * again.
     */
    private void bind(int id, boolean value, Consumer<Boolean> store) {
        CompoundButton button = findViewById(id);
        button.setChecked(value);
        button.setOnCheckedChangeListener((view, on) -> store.accept(on));
    }
}
