/*
 * Plays a list of device songs with one MediaPlayer, for screens that bind to the service and for
 * notification actions. A bound client gets the instance through MusicBinder, calls setPlaylist
 * and setCurrentIndex, then calls loadCurrentTrack. Preparation runs asynchronously, and the
 * prepared listener starts playback and posts the now-playing notification. When a track
 * completes, the service moves to the next one and wraps to the start. onStartCommand handles
 * play, pause, next and previous actions sent as intents. The player lives from onCreate to
 * onDestroy.
 */
package vaat.techsamvaad.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.MusicScreen;
import vaat.techsamvaad.model.Song;
import vaat.techsamvaad.notification.MusicNotification;

public class MusicService extends Service {

    private MediaPlayer mediaPlayer;
    private IBinder binder = new MusicBinder();
    private ArrayList<Song> playlist = new ArrayList<Song>();
    /**
     * Index into playlist, used for every load and title lookup. setCurrentIndex does not check
     * it, and an out-of-range value makes playlist.get throw in the next load or notification.
     */
    private int currentIndex = 0;

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            // Called after start, so isPlaying reports true and the notification shows the track
            // as playing.
            MusicNotification.showNowPlaying(MusicService.this,
                    playlist.get(currentIndex).getTitle(),
                    mediaPlayer.isPlaying());
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Advances only when playback got past position 0, and resets first so the next load
            // starts from a clean player.
            if (mediaPlayer.getCurrentPosition() > 0) {
                mp.reset();
                playNext();
            }
        }
    };

    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Reset returns the player to idle. Returning false makes MediaPlayer also call the
            // completion listener, whose position check then decides whether to move to the next
            // track.
            mp.reset();
            return false;
        }
    };

    public void loadCurrentTrack() {

        // The reset is needed because setDataSource is only allowed on an idle player. The URI
        // appends the song id to the external audio URI, so id 42 ends in /42. prepareAsync
        // returns at once and playback begins in the prepared listener; a failure here is only
        // logged.
        mediaPlayer.reset();
        Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                playlist.get(currentIndex).getId());
        try {
            mediaPlayer.setDataSource(getApplicationContext(), trackUri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
    }

    public void seekTo(int currentProgress) {
        // Position in milliseconds, the same unit as getCurrentPosition and getDuration.
        mediaPlayer.seekTo(currentProgress);
    }

    public MusicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(preparedListener);

        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as when the system restarts the sticky service, skips every action. Next
        // and previous return early because their load finishes asynchronously and the prepared
        // listener then updates the notification. Unknown actions change nothing.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals("com.techsamvaad.musicplayer.play")) {
                mediaPlayer.start();
            } else if (intent.getAction().equals("com.techsamvaad.musicplayer.next")) {
                playNext();
                return START_STICKY;
            } else if (intent.getAction().equals("com.techsamvaad.musicplayer.previous")) {
                playPrevious();
                return START_STICKY;
            } else if (intent.getAction().equals("com.techsamvaad.musicplayer.pause")) {
                mediaPlayer.pause();
            } else {
                return START_STICKY;
            }

            updateNotification();
            // Play and pause also set MusicScreen's play/pause button to match the player's new
            // state.
            MusicScreen.playPauseButton.setImageDrawable(getResources().getDrawable(mediaPlayer.isPlaying() ? R.drawable.ic_pause_music : R.drawable.ic_play_music));
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the player when the last client unbinds. The started service keeps it for later
        // actions and releases it in onDestroy.
        mediaPlayer.stop();
        return false;
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    public void setPlaylist(ArrayList<Song> newList) {
        playlist = newList;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void play() {
        mediaPlayer.start();
        updateNotification();
    }

    public int playPrevious() {
        currentIndex--;
        if (currentIndex < 0) {
            // Wraps to the last track, so index 0 in a 5-song list becomes 4. Returns the new
            // index so the caller can update its display.
            currentIndex = playlist.size() - 1;
        }
        loadCurrentTrack();
        return currentIndex;
    }

    public int playNext() {
        currentIndex++;
        // Wraps to the first track, so index 4 in a 5-song list becomes 0. With an empty list the
        // index becomes 0 and the load throws from playlist.get.
        if (currentIndex >= playlist.size()) {
            currentIndex = 0;
        }
        loadCurrentTrack();
        return currentIndex;
    }

    public void setCurrentIndex(int newIndex) {
        currentIndex = newIndex;
    }

    public void pausePlayback() {
        mediaPlayer.pause();
        updateNotification();
    }

    public void updateNotification() {
        // Reads the title at currentIndex, so the playlist must be set and the index valid before
        // any play or pause call.
        MusicNotification.showNowPlaying(MusicService.this,
                playlist.get(currentIndex).getTitle(),
                mediaPlayer.isPlaying());
    }

    /**
     * Lets clients in the same process call the service's methods directly after binding.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}
