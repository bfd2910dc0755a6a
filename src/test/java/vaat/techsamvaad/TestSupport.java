package vaat.techsamvaad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubserver.BackendServer;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.util.AppUtils;

/**
 * Test helpers: the server stand-in, waiting for Volley answers, speaking to the recognizer and
 * reading the chat.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the server stand-in on a free port and points AppUtils' address setting at it. */
    public static BackendServer startServer() throws IOException {
        BackendServer server = BackendServer.start(0);
        System.setProperty(AppUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Runs the main looper until the condition holds; Volley answers come from its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    /** Gives the latest speech recognizer a result, as if the user said the text. */
    public static void say(String text) {
        Bundle results = new Bundle();
        ArrayList<String> texts = new ArrayList<>();
        texts.add(text);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    /**
     * Plays the speech engine: its start-up completes the first time, then what it was given
     * starts (and joins the chat). Returns the text heard.
     */
    public static String engineSpeaks() {
        ShadowTextToSpeech tts = shadowOf(VaatActivity.textToSpeech.getTts());
        if (tts.getSpokenTextList().isEmpty()) {
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return tts.getLastSpokenText();
    }

    /** The texts that the chat shows, each bound through the chat adapter as the list binds it. */
    public static List<String> chatTexts(RecyclerView list) {
        RecyclerView.Adapter adapter = VaatActivity.chatAdapter;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }
}
