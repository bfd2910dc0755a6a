/*
 * Speaks text through a lazily created TextToSpeech engine and, when an utterance starts, adds the
 * linked chat message to the activity's shared chat adapter. speak stores the text and blanks it
 * if the "isTTS" preference is off. It then either creates the engine, which speaks from its init
 * callback once setup succeeds, or speaks at once with an existing engine. Each request stops
 * current speech and flushes the queue. shutdown releases the engine so the next speak creates a
 * new one.
 */
package vaat.techsamvaad.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.model.ChatMessage;
import vaat.techsamvaad.text.SpeechTextFormatter;
import vaat.techsamvaad.util.AppUtils;

public class TtsPlayer {
    private Context context = null;
    private TextToSpeech tts;
    private HashMap<String, String> params = null;
    /**
     * The init callback reads this field when it fires, so if speak is called again before init
     * finishes, the latest text is the one spoken.
     */
    private String text = "";

    public TtsPlayer(Context context) {
        this.context = context;
    }

    public void stop() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    public void speak(String text, final ChatMessage info) {
        this.text = text;
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        boolean isTTS = sharedPreferences.getBoolean("isTTS", true);

        // With speech turned off the text is blanked rather than skipped, so the rest of speak
        // still runs, with empty text.
        if (!isTTS) {
            this.text = "";
        }

        if (tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Language, rate 0.9 and pitch 1.3 are set only here, when a new engine
                        // initialises successfully.
                        tts.setLanguage(new Locale("hi", "IN"));
                        tts.setSpeechRate(0.9f);
                        tts.setPitch(1.3f);

                        SpeechTextFormatter formatter = new SpeechTextFormatter();
                        if (tts.isSpeaking()) {
                            tts.stop();
                        }

                        params = new HashMap<>();
                        // onStart below matches this fixed utterance id to decide whether to add
                        // the chat message.
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS Utterance");

                        tts.speak(formatter.format(TtsPlayer.this.text), TextToSpeech.QUEUE_FLUSH, params);
                    }
                }
            });
        } else {
            SpeechTextFormatter formatter = new SpeechTextFormatter();
            if (tts.isSpeaking()) {
                tts.stop();
            }

            params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS Utterance");

            tts.speak(formatter.format(this.text), TextToSpeech.QUEUE_FLUSH, params);
        }

        // Set again on every call, replacing the previous listener, so only the message from the
        // latest speak call is added when an utterance starts.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                Log.e("Utterance", System.currentTimeMillis() + "\tDone!\t" + utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                Log.e("Utterance", "Error!\t" + utteranceId);
            }

            @Override
            public void onStart(String utteranceId) {
                Log.e("Utterance", "Start!\t" + utteranceId);
                if (utteranceId.equalsIgnoreCase("TTS Utterance") && info != null) {
                    VaatActivity.chatAdapter.addMessage(info);
                }
            }
        });
    }

    public void shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    public TextToSpeech getTts() {
        return tts;
    }
}
