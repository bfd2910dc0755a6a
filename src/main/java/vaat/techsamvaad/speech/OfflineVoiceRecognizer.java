/*
 * Runs offline speech recognition with PocketSphinx and turns recognized Gujarati or English
 * phrases into phone actions. initRecognizer copies the model assets and builds the recognizer on
 * a background task; until that finishes, recognizer is null. Two searches are registered, a
 * keyphrase search and a grammar search from menu.gram, and switchSearch always stops the current
 * search before starting the next. The listener handles each final hypothesis: it echoes it into
 * VaatActivity's chat, acknowledges it, and matches it against fixed commands that toggle radios,
 * light the flashlight, launch apps or open the dialer, music, photo, video and share screens.
 */
package vaat.techsamvaad.speech;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.ImagesActivity;
import vaat.techsamvaad.activity.MusicScreen;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.activity.VideoActivity;
import vaat.techsamvaad.audio.AudioControl;
import vaat.techsamvaad.model.ChatMessage;
import vaat.techsamvaad.flash.Flashlight;
import vaat.techsamvaad.image.ImageLoader;

/**
 * Class is responsible for offline voice recognition.
 */

public class OfflineVoiceRecognizer {

    private String logTag = "OfflineRecognition";
    private Context context;

    private SpeechRecognizer recognizer;
    /**
     * Holds the trimmed text of the latest final hypothesis and is returned by getLastResult. It
     * is empty until the first result and is kept when a later result is null.
     */
    private String lastResult = "";

    /**
     * These three are created on first use by the matching command and reused afterwards.
     */
    private Flashlight flashlightController;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Each reply assigns a new ChatMessage here before filling it, and the chat and speech calls
     * receive that object.
     */
    private ChatMessage response = null;
    private RecognitionListener listener = new RecognitionListener() {

        @Override
        public void onBeginningOfSpeech() {

            Log.d(logTag, "begining");

        }

        @Override
        public void onPartialResult(Hypothesis hypothesis) {
            if (hypothesis == null)
                return;

            String text = hypothesis.getHypstr();
            // When the partial text equals the keyphrase, listening moves to the command grammar
            // search.
            if (text.equals(context.getString(R.string.KEYPHRASE))){
                switchSearch(R.string.MENU_SEARCH);
            }
            else {
                Log.d(logTag, "partial\t" + text);
            }
        }

        @Override
        public void onResult(Hypothesis hypothesis) {

            // Called on every final result, even a null one.
            AudioControl.resetAudio(context);

            final Animation animSlideRight = AnimationUtils.loadAnimation(context,
                    R.anim.slide_in_right);
            final Animation animSlideLeft = AnimationUtils.loadAnimation(context,
                    R.anim.slide_in_left);

            // A null hypothesis means nothing was recognized, so nothing is shown and no command
            // runs.
            if (hypothesis != null) {
                String text = hypothesis.getHypstr().trim();
                lastResult = text;
                response = new ChatMessage();
                response.setFromBot(false);
                response.setText(lastResult);
                response.setAnimation(animSlideRight);
                // The user's words are shown in the chat, not spoken.
                VaatActivity.chatAdapter.addMessage(response);

                // The fixed acknowledgement is added 300 ms later on the calling thread's looper,
                // after the user's message. The command below runs at once, without waiting for
                // it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        response = new ChatMessage();
                        response.setFromBot(true);
                        response.setText("સારુ");

                        response.setAnimation(animSlideLeft);
                        VaatActivity.chatAdapter.addMessage(response);
                    }
                }, 300);

                try {
                    // Commands of the form "<name> ચાલુ કરો" are routed by their first word: "wifi
                    // ચાલુ કરો" gives word "wifi" and "bluetooth ચાલુ કરો" gives "bluetooth". A
                    // word that is not a radio or light name is treated as an app label.
                    if (text.endsWith("ચાલુ કરો")){

                        String word = text.split(" ")[0].trim();

                        if (TextUtils.isEmpty(word)){

                        }
                        else if (word.equalsIgnoreCase("wifi")){
                            // When Wi-Fi is already on, nothing is toggled and a fixed Gujarati
                            // reply is spoken; the Bluetooth branch below follows the same rule.
                            if (wifiManager == null)
                                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if (!wifiManager.isWifiEnabled()){
                                wifiManager.setWifiEnabled(true);
                            }
                            else {
                                response = new ChatMessage();
                                response.setFromBot(true);
                                response.setText("આ સેવા પહેલેથી શરૂ છે");
                                VaatActivity.textToSpeech.speak(response.getText(), response);
                            }
                        }

                        else if (word.equalsIgnoreCase("bluetooth")){

                            if (bluetoothAdapter == null)
                                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            if (!bluetoothAdapter.isEnabled()){
                                bluetoothAdapter.enable();
                            }
                            else {
                                response = new ChatMessage();
                                response.setFromBot(true);
                                response.setText("આ સેવા પહેલેથી શરૂ છે");
                                VaatActivity.textToSpeech.speak(response.getText(), response);
                            }
                        }

                        else if (word.equalsIgnoreCase("flashlight") || word.equalsIgnoreCase("torch")){

                            // One Flashlight is kept for the life of this object, so later
                            // commands reuse the same controller.
                            if (flashlightController == null)
                                flashlightController = new Flashlight(context);
                            flashlightController.turnOn();

                        }

                        else {

                            try {
                                boolean isFound = false;
                                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Only launcher activities are scanned, and the first match wins.
                                // The match compares the whole label with the single first word,
                                // ignoring case. For example, "camera ચાલુ કરો" opens an app
                                // labelled "Camera", but no multi-word label can match.
                                for (ResolveInfo info : context.getPackageManager().queryIntentActivities(mainIntent, 0)) {
                                    if (info.activityInfo.loadLabel(context.getPackageManager()).toString().toLowerCase().equals(word.toLowerCase())){
                                        isFound = true;
                                        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(info.activityInfo.packageName));
                                        break;
                                    }
                                }

                                // Reached when no label matched; the catch below gives the same
                                // reply when the scan or the launch throws.
                                if (!isFound){
                                    response = new ChatMessage();
                                    response.setFromBot(true);
                                    response.setText("આ એપ્લિકેશન તમારા મોબાઇલમાં ઉપલબ્ધ નથી");

                                    response.setAnimation(animSlideLeft);
                                    VaatActivity.textToSpeech.speak(response.getText(), response);
                                }

                            }catch (Exception e){
                                response = new ChatMessage();
                                response.setFromBot(true);
                                response.setText("આ એપ્લિકેશન તમારા મોબાઇલમાં ઉપલબ્ધ નથી");

                                response.setAnimation(animSlideLeft);
                                VaatActivity.textToSpeech.speak(response.getText(), response);
                            }

                        }
                    }

                    else if (text.equals("ફોન કરો") || text.equals("કૉલ કરો")){

                        // ACTION_DIAL opens the dialer with no number and needs no call
                        // permission.
                        context.startActivity(new Intent(Intent.ACTION_DIAL));
                    }

                    else if (text.equals("ગીત વગાડો")){

                        // Without storage read permission the music screen is not opened. Instead,
                        // the permission is requested from the context, which must then be an
                        // Activity, and the result arrives there with request code 206. If the
                        // context is not an Activity, the cast throws and the outer catch replies.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            context.startActivity(new Intent(context, MusicScreen.class));
                        else {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 206);
                        }
                    }

                    else if (text.equals("ફોટા દેખાડો")){

                        Intent intent = new Intent(context, ImagesActivity.class);
                        // The photo and video screens receive the same extra key, with the value
                        // "all".
                        intent.putExtra("listImageByCommand", "all");
                        context.startActivity(intent);
                    }

                    else if (text.equals("વીડીયો દેખાડો")){

                        Intent intent = new Intent(context, VideoActivity.class);
                        intent.putExtra("listImageByCommand", "all");
                        context.startActivity(intent);
                    }

                    else if (text.equals("સંદેશ કરો") || text.equals("મેસેજ કરો")){

                        // The prompt is spoken while the chooser opens; the share intent carries
                        // an empty EXTRA_TEXT.
                        VaatActivity.textToSpeech.speak("આમાંથી પસંદ કરો", null);

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                        context.startActivity(Intent.createChooser(sendIntent, "આમાંથી પસંદ કરો"));
                    }
                }
                catch (Exception e){
                    // Any exception from a command branch ends here with the fixed reply asking
                    // the user to speak again.
                    response = new ChatMessage();
                    response.setFromBot(true);
                    response.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");

                    response.setAnimation(animSlideLeft);
                    VaatActivity.textToSpeech.speak(response.getText(), response);
                }
            }
        }

        @Override
        public void onEndOfSpeech() {
            try {


                AudioControl.resetAudio(context);

                // If the keyphrase search was running, it hands over to the command grammar; any
                // other search is simply stopped.
                if (recognizer.getSearchName().equals(context.getString(R.string.KWS_SEARCH)))
                    switchSearch(R.string.MENU_SEARCH);
                else
                    stop();

                // The end image is shown at once and replaced by the idle mic image 1150 ms later;
                // onError uses the same timing.
                ImageLoader.loadImage(context, R.drawable.end_make_mic);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.loadImage(context, R.drawable.gif_mic_stady);

                    }
                }, 1150);

            } catch (Exception e) {
                Log.d(logTag, "End" + e.toString());
            }
        }

        // The 2000 ms timeout given to the grammar search is reported here, where nothing is done.
        @Override
        public void onTimeout() {

        }

        @Override
        public void onError(Exception e) {
            Log.d(logTag, "Error " + e.toString());
            // Errors reset audio and show the end mic image, then the idle image 1150 ms later,
            // without speaking any reply.
            AudioControl.resetAudio(context);
            ImageLoader.loadImage(context, R.drawable.end_make_mic);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The picked reply is not used.
                    String[] textToSpeech = new String[]{"શું તમે ફ રી બોલશો", "આ વસ્તુ  મને  સમજાઈ  નહિ"};
                    Random rand = new Random();
                    rand.nextInt(textToSpeech.length);
                    ImageLoader.loadImage(context, R.drawable.gif_mic_stady);

                }
            }, 1150);

        }
    };

    public OfflineVoiceRecognizer(Context context) {
        this.context = context;
    }

    /**
     * Runs on the background task from initRecognizer. It loads the English acoustic model and
     * dictionary from the synced folder, attaches the listener, and registers both searches under
     * the names switchSearch later starts. An IOException here is returned to onPostExecute and
     * only logged.
     */
    private void setupRecognizer(File assetsDir) throws IOException {
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir, "en-us-ptm"))
                .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
                .setRawLogDir(assetsDir)
                .getRecognizer();

        recognizer.addListener(listener);

        recognizer.addKeyphraseSearch(context.getString(R.string.KWS_SEARCH), context.getString(R.string.KEYPHRASE));

        File menuGrammar = new File(assetsDir, "menu.gram");
        recognizer.addGrammarSearch(context.getString(R.string.MENU_SEARCH), menuGrammar);

    }

    public void initRecognizer(){
        // Returns at once when a recognizer already exists, so repeated calls after a successful
        // build do not rebuild it.
        if (recognizer != null) return;
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {

                try {
                    Assets assets = new Assets(context);
                    // syncAssets makes the bundled model files available as a folder on device
                    // storage, which is the directory setupRecognizer reads from.
                    File assetDir = assets.syncAssets();
                    setupRecognizer(assetDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {

                if (result != null) {
                    Log.d("###OFF", "Failed to init recognizer " + result);
                }
                else {
                    Log.d("###OFF", "Successfully Build");
                }
            }
        };
        task.execute();
    }

    /**
     * Stops the current search first. The keyphrase search then listens with no time limit, while
     * any other search, such as the command grammar, gets a 2000 ms timeout. recognizer must
     * already be set, or this throws.
     */
    public void switchSearch(int searchName){
        stop();
        if (searchName == R.string.KWS_SEARCH)
            recognizer.startListening(context.getString(searchName));
        else
            recognizer.startListening(context.getString(searchName), 2000);
    }

    /**
     * The chat screen starts initialization when it creates this recognizer. Only when that has
     * not finished (or failed) is recognizer still null here: initRecognizer is then called again,
     * switchSearch throws and the exception is printed, so that call hears nothing.
     */
    public void startListening(){
        try {
            if (recognizer == null || listener == null){
                Log.d("jdoe", "build");
                initRecognizer();
            }
            Log.d("jdoe", "start");
            switchSearch(R.string.MENU_SEARCH);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getLastResult(){
        return lastResult;
    }

    public void stop(){
        // The condition itself calls stop(), so any running search is already stopped before the
        // branch is chosen.
        if (recognizer != null && !recognizer.stop()){
            recognizer.stop();
        }
    }

    /**
     * cancel drops the current search without delivering a final result, unlike stop. shutdown
     * below cancels first and then shuts the recognizer down, leaving the field non-null, so
     * initRecognizer will not build a new one.
     */
    public void cancel(){
        if (recognizer != null){
            recognizer.cancel();
        }
    }

    public void shutdown(){
        if (recognizer != null){
            recognizer.cancel();
            recognizer.shutdown();
        }
    }

}
