/*
 * Checks Alarm's generated tone loops and how it drives the alarm stream: one level is set on
 * start, it is kept while ringing and restored on stop, and a preview does not cut short a real
 * alarm started after it.
 */
package com.wellevio.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

public class AlarmTest extends ShopTest {

    @Test public void eachToneHasItsOwnLoop() {
        short[] chime = Alarm.pattern(Prefs.SOUND_CHIME);
        short[] siren = Alarm.pattern(Prefs.SOUND_SIREN);
        short[] bell = Alarm.pattern(Prefs.SOUND_BELL);
        assertEquals(55125, chime.length);
        assertFalse(Arrays.equals(chime, siren) || Arrays.equals(siren, bell) || Arrays.equals(bell, chime));
        // An unknown sound name falls back to the chime loop.
        assertArrayEquals(chime, Alarm.pattern("unknown"));
    }

    @Test public void ringsOnTheAlarmStreamAtTheChosenLevelAndPutsItBack() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The stream starts at 1 so that restoring the earlier level can be seen at the end.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        Alarm alarm = new Alarm(app);
        alarm.start(Prefs.SOUND_BELL, 50);
        assertTrue(alarm.ringing());
        // Volume 50 sets the alarm stream to half its maximum, rounded.
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        alarm.start(Prefs.SOUND_BELL, 100);
        // A second start while ringing leaves the level set by the first.
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        alarm.stop();
        assertFalse(alarm.ringing());
        // Stop puts back the level that was there before the first start.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        alarm.preview(Prefs.SOUND_BELL, 50);
        alarm.start(Prefs.SOUND_BELL, 50);
        // After the preview's time has run out the later start is still ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(alarm.ringing());
    }
}
