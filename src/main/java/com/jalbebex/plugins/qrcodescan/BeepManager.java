package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.jalbebex.appUniverse.R;

/**
 * Beep and vibration feedback after a successful scan. The beep is skipped while the ringer is
 * silent or on vibrate. close() releases the sound; updatePrefs() or the next beep loads it again,
 * so callers may close it on pause and keep using it after resume.
 */
public class BeepManager {

    private static final String TAG = "BeepManager";
    private static final long VIBRATE_DURATION_MS = 200L;

    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;

    public BeepManager(Activity activity) {
        this.activity = activity;
        updatePrefs();
    }

    /** Re-reads the ringer mode and loads the sound when it is wanted and not loaded. */
    public synchronized void updatePrefs() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playBeep = audio == null || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (playBeep && mediaPlayer == null) {
            mediaPlayer = buildMediaPlayer();
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep) {
            if (mediaPlayer == null) {
                mediaPlayer = buildMediaPlayer();
            }
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        }
        vibrate();
    }

    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION_MS,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(VIBRATE_DURATION_MS);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibrate failed", e);
        }
    }

    /** The prepared beep player, or null when the sound cannot be loaded. */
    private MediaPlayer buildMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(activity, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + activity.getPackageName() + "/" + R.raw.beep));
            player.setOnErrorListener((mp, what, extra) -> {
                // A player in the error state cannot start again: drop it, the next beep reloads.
                close();
                return true;
            });
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.w(TAG, "beep sound unavailable", e);
            player.release();
            return null;
        }
    }
}
