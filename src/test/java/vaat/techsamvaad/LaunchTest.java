/*
 * Runs the app in Robolectric with native graphics, so drawing a view produces real pixels. The
 * first test takes the package's launch intent, opens the guide screen it names, and writes that
 * screen to a PNG. The second moves the chat screen offline and back online through connectivity
 * broadcasts. It checks the notice and voice, which recognizer the mic starts, the menu targets,
 * and that destroying the screen shuts down speech output and recognition. The third takes the
 * screen offline, waits for the offline set-up to log its result, then passes hypotheses straight
 * to the offline engine's listener and checks the chat rows and effects.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import vaat.techsamvaad.activity.ImagesActivity;
import vaat.techsamvaad.activity.ProfileActivity;
import vaat.techsamvaad.activity.SettingActivity;
import vaat.techsamvaad.activity.UserGuideActivity;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.receiver.NetworkStateReceiver;
import vaat.techsamvaad.util.AppUtils;

/**
 * Starts the app as a tap on its icon does and saves the screen to target/launcher.png; opens
 * the chat screen, online and offline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensTheGuideAndSavesItsPicture() throws Exception {
        // The same intent the launcher uses when the app icon is tapped.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("vaat.techsamvaad");
        assertEquals(UserGuideActivity.class.getName(), launch.getComponent().getClassName());
        try (ActivityController<UserGuideActivity> controller =
                     Robolectric.buildActivity(UserGuideActivity.class, launch).setup()) {
            View root = controller.get().getWindow().getDecorView();
            // setup() has already laid out the decor view, so the bitmap gets the screen's real
            // size. A zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist for the stream to open.
            File picture = new File("target", "launcher.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertEquals(true, picture.length() > 0);
        }
    }

    @Test
    public void chatScreenListensOnlineOrOfflineOpensItsMenuAndShutsDown() {
        // Clears any recognizer left by an earlier test, so the later null check only sees
        // recognizers this test creates.
        ShadowSpeechRecognizer.reset();
        try (ActivityController<VaatActivity> controller = Robolectric.buildActivity(VaatActivity.class).setup()) {
            VaatActivity chat = controller.get();
            RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
            // The screen publishes its adapter and mic view through static fields, and the test
            // drives the mic through them.
            assertSame(VaatActivity.chatAdapter, list.getAdapter());
            assertSame(chat.findViewById(R.id.images), VaatActivity.imagesView);

            // the registered receiver hears that the network is gone: the mic listens offline
            ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                    chat.getSystemService(Context.CONNECTIVITY_SERVICE));
            // A null active network reads as offline. The broadcast and the looper idle deliver
            // the change to the registered receiver.
            connectivity.setActiveNetworkInfo(null);
            chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NetworkStateReceiver.isConnected);
            // the notice is shown and read to the Hindi voice in Devanagari
            TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text);
            assertEquals("ઇન્ટરનેટ ઉપલબ્ધ નથી", notice.getText().toString());
            assertEquals("इन्टरनेट उपलब्ध नथी", TestSupport.engineSpeaks());
            assertEquals(new Locale("hi", "IN"), shadowOf(VaatActivity.textToSpeech.getTts()).getCurrentLanguage());
            // While offline, a tap on the mic creates no platform recognizer and leaves the
            // loading view hidden.
            VaatActivity.imagesView.performClick();
            assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            assertEquals(View.GONE, chat.findViewById(R.id.loading).getVisibility());

            // back online, the mic starts the Gujarati recognizer
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(NetworkStateReceiver.isConnected);
            VaatActivity.imagesView.performClick();
            android.speech.SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // The recognizer intent asks for Gujarati, and the loading view stays visible until
            // hideLoading is called.
            assertEquals("gu-IN", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            assertEquals(View.VISIBLE, chat.findViewById(R.id.loading).getVisibility());
            AppUtils.hideLoading(chat);
            assertEquals(View.GONE, chat.findViewById(R.id.loading).getVisibility());

            ShadowActivity shadowChat = shadowOf(chat);
            shadowChat.clickMenuItem(R.id.action_settings);
            assertEquals(SettingActivity.class.getName(), shadowChat.getNextStartedActivity().getComponent().getClassName());
            shadowChat.clickMenuItem(R.id.action_profile);
            assertEquals(ProfileActivity.class.getName(), shadowChat.getNextStartedActivity().getComponent().getClassName());

            // Something is spoken and the engine is kept before teardown, so its shutdown can be
            // checked after destroy.
            VaatActivity.textToSpeech.speak("નમસ્તે", null);
            TextToSpeech tts = VaatActivity.textToSpeech.getTts();
            // Pause, stop and destroy run in the same order a device uses, and destroying the
            // screen shuts down both speech output and the recognizer.
            controller.pause().stop().destroy();
            assertTrue(shadowOf(tts).isShutdown());
            assertTrue(shadowOf(recognizer).isDestroyed());
        }
    }

    @Test
    public void offlineMicRunsTheMenuGrammarsCommands() {
        try (ActivityController<VaatActivity> controller = Robolectric.buildActivity(VaatActivity.class).setup()) {
            VaatActivity chat = controller.get();
            // The same offline broadcast as in the test before, which also starts the offline
            // set-up.
            shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();

            // the screen started the set-up, so one tap listens on the menu grammar
            TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("###OFF").isEmpty());
            // The set-up's first log line reports that the build succeeded.
            assertEquals("Successfully Build", ShadowLog.getLogsForTag("###OFF").get(0).msg);
            VaatActivity.imagesView.performClick();
            // The pocketsphinx engine is held in the "recognizer" field of the screen's
            // "offlineRecognizer". After a mic tap it searches the "menu" grammar.
            SpeechRecognizer engine = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(chat, "offlineRecognizer"), "recognizer");
            assertEquals("menu", engine.getSearchName());
            // Calling the engine's first listener directly stands in for the engine recognising a
            // phrase.
            List<RecognitionListener> listeners = ReflectionHelpers.getField(engine, "listeners");

            // wifi already on: the user's words, the reply once, then "સારુ"
            WifiManager wifi = (WifiManager) chat.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
            // Rows that already exist are skipped, so only the rows from this phrase are compared.
            int before = TestSupport.chatTexts(list).size();
            listeners.get(0).onResult(new Hypothesis("wifi ચાલુ કરો"));
            // TestSupport.engineSpeaks is called on the spoken reply, and 300 ms of main-looper
            // time then lets any delayed row be added.
            TestSupport.engineSpeaks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            List<String> rows = TestSupport.chatTexts(list);
            assertEquals(Arrays.asList("wifi ચાલુ કરો", "આ સેવા પહેલેથી શરૂ છે", "સારુ"), rows.subList(before, rows.size()));
            // With wifi off, the same command turns it on.
            wifi.setWifiEnabled(false);
            listeners.get(0).onResult(new Hypothesis("wifi ચાલુ કરો"));
            assertTrue(wifi.isWifiEnabled());
            // The photos command opens the photo grid with the period "all" and leaves the loading
            // view hidden.
            listeners.get(0).onResult(new Hypothesis("ફોટા દેખાડો"));
            Intent photos = shadowOf(chat).getNextStartedActivity();
            assertEquals(ImagesActivity.class.getName(), photos.getComponent().getClassName());
            assertEquals("all", photos.getStringExtra("listImageByCommand"));
            assertEquals(View.GONE, chat.findViewById(R.id.loading).getVisibility());
        }
    }
}
