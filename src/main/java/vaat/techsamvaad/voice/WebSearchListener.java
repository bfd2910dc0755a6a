/*
 * Handles a spoken yes/no confirmation for a stored web query. On a final result it reads the
 * "user_query" preference and does nothing if that is null or empty. An exact yes word launches a
 * web search with the query. An exact no word has the bot speak a reply through
 * VaatActivity.textToSpeech. Any other answer is ignored. As with the contact listener, speech end
 * and errors restart listening.
 */
package vaat.techsamvaad.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.util.AppUtils;
import vaat.techsamvaad.model.ChatMessage;

public class WebSearchListener implements RecognitionListener{
    private String logTag = "OutputMainSTT";
    private Context context;
    public WebSearchListener(Context context) {
        this.context = context;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(logTag, "User sound has been coming.");
    }
    @Override
    public void onBeginningOfSpeech() { }
    @Override
    public void onRmsChanged(float rmsdB) { }
    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d(logTag, "onBufferRecieved");
    }
    @Override
    public void onEndOfSpeech() {
        AppUtils.restartListening(context);
    }
    @Override
    public void onError(int error) {
        Log.d(logTag, "Error " + error);
        AppUtils.restartListening(context);
    }
    @Override
    public void onResults(Bundle results) {
        String details = "";
        ArrayList< String > detailsArray = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top recognition hypothesis is compared.
        details = detailsArray.get(0);
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);

        // The default of null lets a missing key fall into the same isEmpty check as an empty
        // value.
        String userQuery = sharedPreferences.getString("user_query", null);
        if(!TextUtils.isEmpty(userQuery)){
            // Each comparison is an exact match after trimming, so a longer sentence containing a
            // yes word does not match.
            if(details.trim().equals("યસ") ||
                    details.trim().equals("હા") ||
                    details.trim().equals("ઓકે")){
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                // "query" is the same key as SearchManager.QUERY, which web search handlers read.
                intent.putExtra("query", userQuery);
                ((Activity) context).startActivity(intent);
            }
            else {
                if(details.trim().equals("ના") ||
                        details.trim().equals("નો")){
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setFromBot(true);
                    chatMessage.setText("સારું. ચાલો, વધુ વાતો કરીએ.");
                    // The reply is only spoken and not added to the chat list. The stored query is
                    // left unchanged here.
                    VaatActivity.textToSpeech.speak(chatMessage.getText(), chatMessage);
                }
            }
        }
    }
    @Override
    public void onPartialResults(Bundle partialResults) { }
    @Override
    public void onEvent(int eventType, Bundle params) { }
}
