package com.wellevio.shop;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Order alarm: a tone pattern synthesised at runtime and looped through
 * AudioTrack until stopped, with vibration alongside.
 *
 * Plays on the ALARM stream. That stream is raised to the requested level
 * for the duration and put back when the alarm stops.
 */
public final class Alarm {

    /**
     * Used both to synthesise the samples and as the track's sample rate; if the two differ, the
     * tone plays at the wrong pitch and tempo.
     */
    private static final int RATE = 22050;
    private final Context ctx;
    private AudioTrack track;
    /**
     * -1 means there is no stream level to put back on stop.
     */
    private int savedVolume = -1;
    /** Runs a preview's delayed stop. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static Alarm shared;

    public Alarm(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** The app's one alarm, so that a preview and the order alarm never play over each other. */
    public static synchronized Alarm shared(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (shared == null || shared.ctx != app) shared = new Alarm(app);
        return shared;
    }

    public synchronized boolean ringing() {
        return track != null;
    }

    /**
     * Start the alarm. Idempotent: a call while it is already ringing
     * does not stack.
     */
    public synchronized void start(String tone, int volumePct) {
        // A start during a preview cancels the preview's stop, so the alarm rings on.
        handler.removeCallbacksAndMessages(null);
        // A second start while ringing returns here and does not change the tone or volume.
        if (track != null) return;

        short[] pcm = pattern(tone);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // Raise the alarm stream, remember what it was.
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            // Example: max 7 at 60% gives 4.2, rounded to 4. The floor of 1 keeps a 0% request
            // audible.
            int want = Math.max(1, Math.round(max * volumePct / 100f));
            am.setStreamVolume(AudioManager.STREAM_ALARM, want, 0);
        } catch (SecurityException ignored) {
            // Without the permission to change the level, nothing is saved, so stop leaves the
            // stream alone.
            savedVolume = -1;
        }

        // Two bytes per 16-bit sample. A static track must hold the whole loop: 2.5 s at 22050 Hz
        // is 55125 samples, or 110250 bytes.
        int bytes = pcm.length * 2;
        AudioTrack t = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build())
            .setBufferSizeInBytes(bytes)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build();
        // In static mode the data has to be written before play.
        t.write(pcm, 0, pcm.length);
        // The loop end is in frames, and for mono one frame is one sample.
        t.setLoopPoints(0, pcm.length, -1); // loop until told to stop
        t.play();
        track = t;

        vibrate(true);
    }

    public synchronized void stop() {
        if (track == null) return;
        try { track.stop(); } catch (IllegalStateException ignored) {}
        // Clearing the field after release makes ringing() false and lets start build a new track.
        track.release();
        track = null;

        vibrate(false);

        if (savedVolume >= 0) {
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            } catch (SecurityException ignored) {}
            savedVolume = -1;
        }
    }

    /** Play the alarm briefly, then stop it. While the alarm rings, a preview does nothing. */
    public synchronized void preview(String tone, int volumePct) {
        if (track != null) return;
        start(tone, volumePct);
        // 2600 ms is a little longer than the 2.5 s loop, so one full pass plays before stop.
        handler.postDelayed(this::stop, 2600);
    }

    private void vibrate(boolean on) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;
        if (!on) { v.cancel(); return; }
        // ms off / ms on, repeating from index 0
        long[] pattern = { 0, 400, 250, 400, 1200 };
        // Below Android O nothing vibrates; the sound still plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, 0));
        }
    }

    // ---------------------------------------------------------------
    // synthesis
    // ---------------------------------------------------------------

    /** One loop of the tone, rendered in software, with an envelope on
     *  each burst so it does not click. */
    static short[] pattern(String tone) {
        double gap = 0.18;       // seconds between burst onsets
        double duration = 0.5;   // seconds of sound per burst
        double[] freqs;
        boolean square = false;
        boolean bell = false;

        // A null or unknown tone gets the default sine pattern.
        switch (tone == null ? "" : tone) {
        case "bell": { // alternating strokes with a long decay
            freqs = new double[] { 659.3, 987.8, 659.3, 987.8 };
            gap = 0.35; duration = 0.9; bell = true;
            break;
        }
        case "siren": { // fast two-tone square wave
            freqs = new double[] { 1318.5, 1760.0, 1318.5, 1760.0, 1318.5, 1760.0 };
            gap = 0.22; duration = 0.2;
            square = true;
            break;
        }
        default: { // alternating sine tones
            freqs = new double[] { 880.0, 1318.5, 880.0, 1318.5 };
            gap = 0.18; duration = 0.5;
            break;
        }
        }

        // fixed 2.5 s loop; anything past its end is cut off
        int n = (int) (2.5 * RATE);
        // Doubles let overlapping bursts add up before anything is clipped.
        double[] mix = new double[n];

        for (int i = 0; i < freqs.length; i++) {
            // Example: with the default gap of 0.18 s, burst i starts at sample i * 3969.
            int start = (int) (i * (gap * RATE));
            int len = (int) (duration * RATE);
            // Samples past the 2.5 s buffer are dropped, not wrapped to the start of the loop.
            for (int k = 0; k < len && start + k < n; k++) {
                double t = k / (double) RATE;
                double s = Math.sin(2 * Math.PI * freqs[i] * t);
                // The square wave is held at 0.6 so that it sounds no louder than the sines.
                if (square) s = s >= 0 ? 0.6 : -0.6;
                // percussive decay for the bell, plain attack/release otherwise
                double env = bell
                    ? Math.exp(-4.0 * t)
                    : Math.min(1.0, Math.min(k, len - k) / (0.01 * RATE));
                mix[start + k] += s * env;
            }
        }

        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            // Default bursts are 0.5 s long and start 0.18 s apart, so up to three overlap. The
            // 0.8 scale and the clamp keep the sum in the 16-bit range.
            double v = Math.max(-1, Math.min(1, mix[i] * 0.8));
            out[i] = (short) (v * Short.MAX_VALUE);
        }
        return out;
    }
}
