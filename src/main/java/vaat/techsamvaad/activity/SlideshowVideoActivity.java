/*
 * Plays the videos from VideoActivity one after another, starting at the "position" extra, with
 * play/pause, next, previous, rotate and a seek bar. currentIndex is the shared cursor: next,
 * previous and the completion listener move it, load that entry's getBody() as the video URI and
 * its getTitle() as the title, and finish the screen once it steps past either end.
 * progressUpdater copies the VideoView's position and duration into the seek bar and reposts
 * itself while playback runs, and drags on the bar seek the video. Tapping the video area toggles
 * the control bar and toolbar.
 */
package vaat.techsamvaad.activity;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.model.VoiceReply;
import vaat.techsamvaad.util.AppUtils;

public class SlideshowVideoActivity extends AppCompatActivity {

    int cursor = 0, offset = 0;
    private String tag = SlideshowVideoActivity.class.getSimpleName();
    private RelativeLayout bottomLayout;
    private RelativeLayout videoLayout;
    private ImageView pauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView rotateButton;
    private Toolbar toolbar;
    private VideoView videoView;
    private ArrayList<VoiceReply> videos;
    private int currentIndex = 0;
    /**
     * This holds the orientation last requested by the rotate button, not the device's actual
     * orientation.
     */
    private boolean isLandscape = false;
    private Uri videoUri;
    private SeekBar seekBar;

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Progress is set before and after setMax because the first set is clamped to the old
            // max, which is 0 at the start. The second set lands inside the new duration range.
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            // The loop reposts only while playing, so it stops on pause or completion. onPrepared
            // and the play button restart it.
            if (videoView.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 0);
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Updates from progressUpdater report fromUser as false,
            // so they never seek the video to where it already is.
            if (fromUser) {
                videoView.seekTo(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            videoView.seekTo(seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            videoView.seekTo(seekBar.getProgress());
        }
    };
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rotate:
                    // Each tap flips between a forced landscape and a forced portrait request.
                    if (!isLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        isLandscape = true;
                    } else {
                        isLandscape = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case R.id.img_next:
                    // For example, with 3 videos at index 2, next makes the index 3, which is past
                    // the end, so the screen closes.
                    currentIndex++;
                    if (currentIndex >= videos.size()) {
                        SlideshowVideoActivity.this.finish();
                        return;
                    }
                    videoUri = Uri.parse(videos.get(currentIndex).getBody());
                    // Playback already running: only switch the source and title
                    if (videoView.isPlaying()) {
                        videoView.setVideoURI(videoUri);
                        updateTitle(videos.get(currentIndex).getTitle());
                        return;
                    }
                    // From a stopped or paused state, the new source also starts playing, and the
                    // button switches to the pause icon.
                    videoView.setVideoURI(videoUri);
                    updateTitle(videos.get(currentIndex).getTitle());
                    pauseButton.setImageResource(R.drawable.ic_pause_music);
                    videoView.start();
                    break;
                case R.id.img_pause:
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        pauseButton.setImageResource(R.drawable.ic_play_music);
                    } else {
                        // Playback resumes from the bar's position, and the progress loop, which
                        // stopped when playback paused, is posted again.
                        videoView.seekTo(seekBar.getProgress());
                        seekBar.postDelayed(progressUpdater, 0);
                        videoView.start();
                        pauseButton.setImageResource(R.drawable.ic_pause_music);
                    }
                    break;
                case R.id.img_previous:
                    // Stepping back from index 0 closes the screen instead of wrapping to the last
                    // video.
                    currentIndex--;
                    if (currentIndex < 0) {
                        SlideshowVideoActivity.this.finish();
                        return;
                    }
                    videoUri = Uri.parse(videos.get(currentIndex).getBody());
                    // Playback already running: only switch the source and title
                    if (videoView.isPlaying()) {
                        videoView.setVideoURI(videoUri);
                        updateTitle(videos.get(currentIndex).getTitle());
                        return;
                    }
                    videoView.setVideoURI(videoUri);
                    updateTitle(videos.get(currentIndex).getTitle());
                    pauseButton.setImageResource(R.drawable.ic_pause_music);
                    videoView.start();
                    break;
            }
        }
    };

    private void updateTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void initViews() {
        videoView = (VideoView) findViewById(R.id.video_preview);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        pauseButton = (ImageView) findViewById(R.id.img_pause);
        previousButton = (ImageView) findViewById(R.id.img_previous);
        nextButton = (ImageView) findViewById(R.id.img_next);
        rotateButton = (ImageView) findViewById(R.id.rotate);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        videoLayout = (RelativeLayout) findViewById(R.id.rlvideo);
    }

    private void setListeners() {
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        pauseButton.setOnClickListener(controlClickListener);
        previousButton.setOnClickListener(controlClickListener);
        nextButton.setOnClickListener(controlClickListener);
        rotateButton.setOnClickListener(controlClickListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_slider);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // An assert runs only when assertions are enabled, so the intent must still carry extras.
        // A missing "position" key reads as 0.
        assert extras != null;
        videos = VideoActivity.getInstance().getVideoList();
        currentIndex = extras.getInt("position");

        // The action bar is already set above, which updateTitle needs. The other views exist only
        // after initViews below.
        updateTitle(videos.get(currentIndex).getTitle());

        // getBody() is parsed as the video's URI, the same way next, previous and completion load
        // each entry.
        videoUri = Uri.parse(videos.get(currentIndex).getBody());

        initViews();
        setListeners();

        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        // Sets the height to 80 percent of the screen width, with the integer division done first.
        // For example, a width of 1080 gives 1080 / 100 = 10, times 80 = 800 rather than 864.
        videoView.getLayoutParams().height = AppUtils.getScreenWidth() / 100 * 80;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seek bar loop starts once the player is prepared, so getDuration has a value
                // for setMax.
                seekBar.postDelayed(progressUpdater, 0);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Uses the same end check as next. When a video completes, the following one
                // starts automatically.
                currentIndex++;
                if (currentIndex >= videos.size()) {
                    SlideshowVideoActivity.this.finish();
                    return;
                }
                videoUri = Uri.parse(videos.get(currentIndex).getBody());
                videoView.setVideoURI(videoUri);
                videoView.start();
                updateTitle(videos.get(currentIndex).getTitle());
            }
        });

        // VideoView accepts start before it is prepared and begins playback once the source is
        // ready.
        videoView.start();

        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (bottomLayout.getVisibility() != View.VISIBLE) {
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.INVISIBLE);
                }

                if (toolbar.getVisibility() != View.VISIBLE) {
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one right after onCreate.
        videoView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
