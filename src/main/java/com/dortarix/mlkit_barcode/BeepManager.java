package com.dortarix.mlkit_barcode;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays a short beep for each code read. The device's own scanner beep is switched off while
 * scanning, so this is the only audible feedback.
 */
public class BeepManager {
    private static final int BEEP_VOLUME = 80;
    private static final int BEEP_MILLIS = 150;

    private final ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
    }

    public void playBeepSound() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
    }
}
