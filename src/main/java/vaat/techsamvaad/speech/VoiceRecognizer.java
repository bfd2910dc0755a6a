/*
 * Wraps the platform SpeechRecognizer for Gujarati recognition and sends results to one of three
 * listener kinds chosen by a numeric flag. startRecognition creates a listener and the recognizer
 * only while the recognizer or intent is still missing, then starts listening with the stored
 * intent. Later calls reuse both whatever flag they pass. setupRecognizer attaches the listeners
 * that are set, each replacing the one before, and builds a web-search recognition intent with
 * fixed silence limits and a single result.
 */
package vaat.techsamvaad.speech;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import vaat.techsamvaad.voice.ContactCallListener;
import vaat.techsamvaad.voice.VoiceCommandListener;
import vaat.techsamvaad.voice.WebSearchListener;

public class VoiceRecognizer {
    /**
     * Created in setupRecognizer and reused by every later startRecognition call.
     */
    private SpeechRecognizer recognizer = null;
    private Context context = null;
    private Intent intent = null;
	@SuppressWarnings("unused")
	private String mode = "OnlineRecognition";
	private VoiceCommandListener onlineListener = null;
	private ContactCallListener offlineListener = null;
	private WebSearchListener fallbackListener = null;

    public VoiceRecognizer(Context context) {
        this.context = context;
    }

    public void stopListening() {
        if (recognizer != null || intent != null) {
            recognizer.stopListening();
        }
    }


    // typeFlag: 1 = online, 2 = offline, 3 = fallback listener
    public void startRecognition(int typeFlag) {
        // Once both fields exist this block is skipped, so the flag passed on later calls no
        // longer changes which listener is used.
        if (recognizer == null || intent == null) {
            if (typeFlag == 1) {
                setOnlineListener(new VoiceCommandListener(context));
            }

            if (typeFlag == 2) {
                setOfflineListener(new ContactCallListener(context));
            }

            if (typeFlag == 3) {
                setFallbackListener(new WebSearchListener(context));
            }


            // The language is fixed here; a flag outside 1 to 3 still builds the recognizer, using
            // whatever listeners were set earlier, or none.
            setupRecognizer("gu-IN");
        }

        try {
            if (recognizer != null && intent != null) {
                // Exceptions from startListening are swallowed, so a failed start gives the caller
                // no signal.
                recognizer.startListening(intent);
            }
        } catch (Exception e) {
        }
    }

    public void setupRecognizer(String lang) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);

        // Each setRecognitionListener call replaces the previous one, so when several are set the
        // fallback listener wins, then the offline one, then the online one.
        if (getOnlineListener() != null) {
            recognizer.setRecognitionListener(getOnlineListener());
        }

        if (getOfflineListener() != null) {
            recognizer.setRecognitionListener(getOfflineListener());
        }

        if (getFallbackListener() != null) {
            recognizer.setRecognitionListener(getFallbackListener());
        }

        intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Silence limits in milliseconds: 7000 before input is treated as complete and 6000 before
        // it may be complete.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 7000);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 6000);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    public void setOfflineListener(ContactCallListener offlineListener) {
        this.offlineListener = offlineListener;
    }

    public void setOnlineListener(VoiceCommandListener onlineListener) {
        this.onlineListener = onlineListener;
    }


    public void setFallbackListener(WebSearchListener fallbackListener) {
        this.fallbackListener = fallbackListener;
    }

    public void destroy() {
        if (recognizer != null) {
            recognizer.destroy();
        }
    }

    public VoiceCommandListener getOnlineListener() {
        return onlineListener;
    }

    public ContactCallListener getOfflineListener() {
        return offlineListener;
    }

    public WebSearchListener getFallbackListener() {
        return fallbackListener;
    }
}
