package vaat.techsamvaad.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the audio back to normal after the recognizer: normal mode, music and system sounds
 * unmuted.
 */
public class AudioControl {

    public static void resetAudio(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
    }
}
