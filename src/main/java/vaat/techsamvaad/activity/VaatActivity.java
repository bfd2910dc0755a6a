/*
 * Builds the chat screen: it wires the message list and the mic image, and it publishes the speech
 * player, the chat adapter and the mic view in static fields for other classes to use. A tap on
 * the mic goes to startListening. That method reads NetworkStateReceiver.isConnected at the moment
 * of the tap and picks either the online recognizer, with the loading spinner shown, or the
 * offline one. The network receiver is registered only between onStart and onStop. onDestroy shuts
 * down both recognizers and the speech player before the activity is torn down.
 */
package vaat.techsamvaad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import vaat.techsamvaad.R;
import vaat.techsamvaad.adapter.ChatAdapter;
import vaat.techsamvaad.image.ImageLoader;
import vaat.techsamvaad.receiver.NetworkStateReceiver;
import vaat.techsamvaad.speech.OfflineVoiceRecognizer;
import vaat.techsamvaad.speech.VoiceRecognizer;
import vaat.techsamvaad.tts.TtsPlayer;
import vaat.techsamvaad.util.AppUtils;

/**
 * The chat screen. A tap on the mic listens online (VoiceCommandListener) while the network is up
 * and offline otherwise. The statics let listeners, parsers and the speech player reach it.
 */
public class VaatActivity extends AppCompatActivity {

    /**
     * Static so that code with no reference to this activity can speak, post chat messages or
     * reach the mic view; every onCreate replaces all three with objects bound to the new
     * instance.
     */
    public static TtsPlayer textToSpeech;
    public static ChatAdapter chatAdapter;
    public static ImageView imagesView;

    private ProgressBar loadingView;
    private VoiceRecognizer voiceRecognizer;
    private OfflineVoiceRecognizer offlineRecognizer;
    private NetworkStateReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created on every onCreate and shut down in onDestroy, so the static always points at the
        // player of the latest screen.
        textToSpeech = new TtsPlayer(this);
        chatAdapter = new ChatAdapter(this);
        RecyclerView chatList = (RecyclerView) findViewById(R.id.chat_list);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatList.setAdapter(chatAdapter);

        loadingView = (ProgressBar) findViewById(R.id.loading);
        imagesView = (ImageView) findViewById(R.id.images);
        RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        RelativeLayout imagesLayout = (RelativeLayout) findViewById(R.id.images_layout);
        // Sized as in MusicScreen: the bar a tenth of the screen height, the mic box a twelfth.
        bottomLayout.getLayoutParams().height = AppUtils.getScreenHeight() / 10;
        // Width and height both come from the screen height, so the mic box stays square: a 1920
        // px tall screen gives 160 by 160. The params are changed in place before the first layout
        // pass, so no requestLayout is needed.
        imagesLayout.getLayoutParams().height = AppUtils.getScreenHeight() / 12;
        imagesLayout.getLayoutParams().width = AppUtils.getScreenHeight() / 12;
        // The same startListening is also reached through AppUtils.restartListening, which casts
        // the context to this activity.
        imagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListening();
            }
        });

        voiceRecognizer = new VoiceRecognizer(this);
        offlineRecognizer = new OfflineVoiceRecognizer(this);
        // Initialised here, once per screen, so it is ready before any tap can reach
        // startListening.
        offlineRecognizer.initRecognizer();
        // Only created here; onStart registers it and onStop unregisters it.
        networkReceiver = new NetworkStateReceiver();
    }

    /**
     * Runs on each tap and on each restart request. It first hands the mic drawable to ImageLoader
     * and then chooses the path from the network flag as it stands right now.
     */
    public void startListening() {
        ImageLoader.loadImage(this, R.drawable.gif_mic);
        if (NetworkStateReceiver.isConnected) {
            // only the online path (VoiceCommandListener) hides it again
            loadingView.setVisibility(View.VISIBLE);
            // The spinner is made visible before recognition starts, so it is already showing when
            // the online result path calls hideLoading.
            voiceRecognizer.startRecognition(1);
        } else {
            offlineRecognizer.startListening();
        }
    }

    /**
     * Reached through AppUtils.hideLoading, which does nothing unless the context is this
     * activity.
     */
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so each register is matched before the next
        // onStart.
        networkReceiver.register(this);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, while the activity is still a valid context.
        networkReceiver.unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vaat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; any other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Each engine is released before super.onDestroy. The static fields still point at these
        // objects until the next onCreate replaces them.
        textToSpeech.shutdown();
        voiceRecognizer.destroy();
        offlineRecognizer.shutdown();
        super.onDestroy();
    }
}
