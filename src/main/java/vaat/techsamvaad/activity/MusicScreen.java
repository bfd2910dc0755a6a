/*
 * Lists the device's audio files from MediaStore, hands them to a bound MusicService for playback,
 * and drives that service from on-screen buttons, list taps, a MediaController and Gujarati voice
 * commands. onStart binds and starts the service once, then reloads the songs and rebuilds the
 * adapter and controller each time; onServiceConnected passes the list to the service when binding
 * completes. Buttons and recognizer results both go through playNext, playPrevious or
 * playerControl and then refresh the service notification. The pausedByUser and pausedInBackground
 * flags make the next skip or resume build a fresh MediaController.
 */
package vaat.techsamvaad.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.adapter.SongAdapter;
import vaat.techsamvaad.image.ImageLoader;
import vaat.techsamvaad.model.Song;
import vaat.techsamvaad.service.MusicService;
import vaat.techsamvaad.util.AppUtils;

public class MusicScreen extends AppCompatActivity implements RecognitionListener {

    // music
    private ListView songList;
    private ArrayList<Song> songs;
    private SongAdapter songAdapter;
    /**
     * Static and public, so the value is shared across instances; each onCreate overwrites it with
     * its own view.
     */
    public static ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private MediaController mediaController;
    private MusicService musicService;
    /**
     * Set in onPause and cleared in onResume once the media controller has been rebuilt.
     */
    private boolean pausedInBackground;
    private Intent serviceIntent;
    /**
     * True from onServiceConnected until onServiceDisconnected; playerControl reads duration,
     * position and play state only while it is true.
     */
    private boolean serviceBound;

    private ImageView micImageView;
    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;
    private RelativeLayout footerLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout imagesLayout;
    /**
     * Set when a pause goes through playerControl; the next playNext or playPrevious rebuilds the
     * controller and clears it.
     */
    private boolean pausedByUser;

    /**
     * Only assigned in onStart, where it points at the activity being started.
     */
    public static MusicScreen instance;

    /**
     * Connects the MediaController to the service. Duration and position report 0 unless the
     * service is bound and playing, so a paused track shows 0 of 0 rather than its real position.
     */
    private MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
            musicService.play();
        }

        @Override
        public void pause() {
            // Raised before pausing so the next skip knows to build a new controller.
            pausedByUser = true;
            musicService.pausePlayback();
        }

        @Override
        public int getDuration() {
            if (musicService != null && serviceBound && musicService.isPlaying()) {
                return musicService.getDuration();
            } else {
                return 0;
            }
        }

        @Override
        public int getCurrentPosition() {
            if (musicService != null && serviceBound && musicService.isPlaying()) {
                return musicService.getCurrentPosition();
            } else {
                return 0;
            }
        }

        @Override
        public void seekTo(int pos) {
            musicService.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            if (musicService != null && serviceBound) {
                return musicService.isPlaying();
            }
            return false;
        }

        // Buffer percentage and audio session id are fixed at 0, while pausing and seeking in both
        // directions are always offered.
        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };

    //connect to the service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to return a MusicService.MusicBinder when bound; any
            // other binder type throws ClassCastException.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicService = binder.getService();
            //pass list
            musicService.setPlaylist(songs);
            // The playlist is set before serviceBound turns true, so playerControl never sees a
            // bound service without the list.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The icon shows the action now available: the play icon after pausing, the pause icon
            // after starting. The notification is refreshed after either branch.
            if (view.equals(playPauseButton)) {
                if (playerControl.isPlaying()) {
                    playerControl.pause();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_music));
                } else {
                    playerControl.start();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_music));
                }
                musicService.updateNotification();
            }
            if (view.equals(nextButton)) {
                playNext();
            }
            if (view.equals(previousButton)) {
                playPrevious();
            }
            // A new recognizer is created on every mic tap before listening starts; the one
            // before it is destroyed.
            if (view.equals(micImageView)) {
                initSpeechRecognizer();
                startVoiceListening();
            }
        }
    };

    /**
     * Builds a fresh MediaController on each call and wires its prev and next buttons to the same
     * methods as the on-screen buttons. Called from onStart, from onResume after a background
     * pause, and from a skip that follows a user pause.
     */
    private void setupMediaController() {
        mediaController = new MediaController(this);

        mediaController.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });
        mediaController.setMediaPlayer(playerControl);
        mediaController.setAnchorView(findViewById(R.id.rv_list_songs));
        mediaController.setEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through onBackPressed so it gets the same slide-out
        // animation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Queries all external audio with no projection, selection or sort order, and turns each row
     * into a Song made of id, title and artist. A null or empty cursor yields an empty list.
     */
    public ArrayList<Song> loadSongs() {
        ArrayList<Song> songsCollection = new ArrayList<>();
        ContentResolver collection = getContentResolver();
        Uri songsQuery = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = collection.query(songsQuery, null, null, null, null);
        // moveToFirst is false for zero rows, which skips the loop; the do-while reads the first
        // row before it advances.
        if (cursor != null && cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            do {
                long currentId = cursor.getLong(idColumn);
                String currentTitle = cursor.getString(titleColumn);
                String currentArtist = cursor.getString(artistColumn);
                songsCollection.add(new Song(currentId, currentTitle, currentArtist));
            } while (cursor.moveToNext());
        }
        // Closed on the empty-result path as well, not only after reading rows.
        if (cursor != null) cursor.close();
        return songsCollection;
    }

    public void playPrevious() {
        // The service returns the index it moved to, and the adapter highlight follows it.
        int index = musicService.playPrevious();
        songAdapter.setSelectedPosition(index);
        if (pausedByUser) {
            setupMediaController();
            pausedByUser = false;
        }

    }

    //skip
    public void playNext() {
        int index = musicService.playNext();
        songAdapter.setSelectedPosition(index);
        if (pausedByUser) {
            setupMediaController();
            pausedByUser = false;
        }
        // playNext and list taps reveal the footer; playPrevious leaves its visibility unchanged.
        if (footerLayout.getVisibility() != View.VISIBLE)
            footerLayout.setVisibility(View.VISIBLE);
    }

    public void initSpeechRecognizer() {
        // The old recognizer is destroyed before the new one is created, so only one stays
        // attached to this listener.
        if (speechRecognizer != null) speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        speechRecognizer.setRecognitionListener(this);
        // Gujarati (India), free-form model, one best result. The two silence extras ask for 7000
        // ms of silence before input counts as complete and 6000 ms before it may be complete.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "gu-IN");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 7000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 6000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    /**
     * Creates the recognizer and intent lazily if either is missing, and starts listening only
     * when both exist.
     */
    public void startVoiceListening() {
        if (speechRecognizer == null || recognizerIntent == null) {
            initSpeechRecognizer();
        }
        if (speechRecognizer != null && recognizerIntent != null) {
            speechRecognizer.startListening(recognizerIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide animation applies to the closing
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * This and the other empty RecognitionListener callbacks take no action; only onResults acts,
     * so a listen that ends in onError does nothing.
     */
    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] arg0) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        micImageView = (ImageView) findViewById(R.id.images);

        songList = (ListView) findViewById(R.id.rv_list_songs);
        previousButton = (ImageView) findViewById(R.id.music_previous);
        playPauseButton = (ImageView) findViewById(R.id.music_play_pause);
        nextButton = (ImageView) findViewById(R.id.music_next);
        footerLayout = (RelativeLayout) findViewById(R.id.content_music_footer);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        imagesLayout = (RelativeLayout) findViewById(R.id.images_layout);
        // Sizes are fractions of the screen height: at 1920 px the bottom bar is 192 px and the
        // mic container is 160 by 160 px.
        bottomLayout.getLayoutParams().height = AppUtils.getScreenHeight() / 10;
        imagesLayout.getLayoutParams().height = AppUtils.getScreenHeight() / 12;
        imagesLayout.getLayoutParams().width = AppUtils.getScreenHeight() / 12;

        playPauseButton.setOnClickListener(clickListener);

        nextButton.setOnClickListener(clickListener);

        previousButton.setOnClickListener(clickListener);

        micImageView.setOnClickListener(clickListener);


        // The tap highlights the row, sets the service index and loads that track, so it needs the
        // service to be connected already.
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //set selection
                songAdapter.setSelectedPosition(position);
                musicService.setCurrentIndex(position);
                musicService.loadCurrentTrack();
                if (footerLayout.getVisibility() != View.VISIBLE)
                    footerLayout.setVisibility(View.VISIBLE);
            }
        });


    }


    @Override
    protected void onDestroy() {
        // The service was both bound and started, so unbinding alone would leave it running;
        // stopService ends it.
        unbindService(serviceConnection);
        stopService(serviceIntent);
        musicService = null;
        if (speechRecognizer != null) speechRecognizer.destroy();
        super.onDestroy();
    }


    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int arg0) {
    }

    @Override
    public void onEvent(int arg0, Bundle arg1) {
    }

    @Override
    public void onPartialResults(Bundle arg0) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause so onResume knows to rebuild the media controller.
        pausedInBackground = true;
    }

    @Override
    public void onReadyForSpeech(Bundle arg0) {

    }

    /**
     * Only the first match is read, since EXTRA_MAX_RESULTS asks for one. Three fixed Gujarati
     * phrases finish the activity. The English commands next, previous, pause or porsche, and
     * resume are matched ignoring case, and only while the list is visible and not empty. Any
     * other text is ignored.
     */
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String retVal = matches.get(0);
        if (retVal.equals("બંધ કરો") || retVal.equals("આ બંધ કરો") || retVal.equals("એપ બંધ કરો")) {
            finish();
        } else if (songList.getVisibility() == View.VISIBLE && songs.size() > 0) {
            if (retVal.equalsIgnoreCase("next")) {
                playNext();
            } else if (retVal.equalsIgnoreCase("previous")) {
                playPrevious();
            } else if (retVal.equalsIgnoreCase("pause") || retVal.equalsIgnoreCase("porsche")) {
                if (songList.getVisibility() == View.VISIBLE && songs.size() > 0) {
                    playerControl.pause();
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_music));
                    musicService.updateNotification();
                }
            } else if (retVal.equalsIgnoreCase("resume")) {
                playerControl.start();
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_music));
                musicService.updateNotification();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds only after onPause, because onStart has already built a controller on a first
        // launch.
        if (pausedInBackground) {
            setupMediaController();
            pausedInBackground = false;
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    protected void onStart() {
        // Shows the animated mic first, then swaps in the steady image after 1100 ms.
        ImageLoader.loadImageInto(this, R.drawable.gif_mic, micImageView);
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageLoader.loadImageInto(MusicScreen.this, R.drawable.gif_mic_stady, micImageView);
            }
        }, 1100);
        instance = this;
        // Binds and starts only while no intent or service exists. serviceIntent is never cleared,
        // so a restart after onStop does not bind again.
        if (serviceIntent == null && musicService == null) {
            serviceIntent = new Intent(this, MusicService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            startService(serviceIntent);
        }
        // Songs are reloaded on every start, so MediaStore changes made while stopped show up.
        songs = loadSongs();
        // A restart hands the reloaded list to the service, so a tapped row plays that row.
        if (musicService != null) musicService.setPlaylist(songs);
        songAdapter = new SongAdapter(getApplicationContext(), songs);
        songList.setAdapter(songAdapter);
        setupMediaController();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the controller so it is not left showing while the activity is stopped.
        mediaController.hide();
    }


}
