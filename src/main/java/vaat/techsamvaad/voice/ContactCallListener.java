/*
 * Turns a spoken phrase into a contact lookup and, optionally, a call or SMS. On each final result
 * it posts the user's words and an acknowledgement to the shared chat adapter. A phrase containing
 * "new" opens the dialer. Any other phrase is searched among the contacts, and every match is
 * listed, tagged with the current actionMode. When exactly one contact matches, it places a call
 * or opens an SMS. Speech end and errors restart listening through AppUtils.
 */
package vaat.techsamvaad.voice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.util.AppUtils;
import vaat.techsamvaad.model.ChatMessage;
import vaat.techsamvaad.model.Contact;

public class ContactCallListener implements RecognitionListener {
    private String logTag = "OutputMainSTT";
    private Context context;
    // 1: call, 2: SMS
    public static int actionMode = 0;

    /**
     * Matches each space-separated word, case-insensitively, as a substring of every phone row's
     * display name. A row is added once, however many words match it. Each number is its own
     * row, so a contact with two numbers gives two entries.
     * An empty search splits to [""], which every name contains.
     */
    public ArrayList< Contact> findContacts(String nameToSearch) {
        // Splitting on a single space keeps empty words between repeated spaces. For example, "ab
        // cd" gives ["ab", "", "cd"], and the empty word then matches every row.
        String[] nameArray = nameToSearch.split(" ");
        ArrayList< Contact> contactList = new ArrayList< Contact>();
        // Reads every phone row with no selection, so all filtering happens in the loop below.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        try {
            while (phones.moveToNext()) {
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                for (String str : nameArray) {
                    // Each word is matched case-insensitively anywhere in the name, so "an"
                    // matches both "Dan" and "Anna".
                    if(name.toLowerCase().contains(str.toLowerCase())){
                        contactList.add(new Contact(name, phoneNumber));
                        break;
                    }
                }
            }
        } finally {
            // Closes the cursor even when reading a row throws.
            phones.close();
        }
        return contactList;
    }

    public ContactCallListener(Context context) {
        this.context = context;
    }

    public Location lastLocation = null;
    private Vibrator vibrator = null;
    private RequestQueue client = null;

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(logTag, "User sound has been coming.");
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.d(logTag, "onRmsChanged\t" + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d(logTag, "onBufferRecieved");
    }

    @Override
    public void onEndOfSpeech() {
        // Listening restarts as soon as speech ends, and onError does the same for every error
        // code.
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
        ArrayList<String> detailsArray = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top recognition hypothesis is used.
        details = detailsArray.get(0);

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setFromBot(false);
        chatMessage.setText(details);
        // chatAdapter is a static field on VaatActivity, so messages go to whatever adapter it
        // holds at that moment.
        VaatActivity.chatAdapter.addMessage(chatMessage);

        ChatMessage acknowledgement = new ChatMessage();
        acknowledgement.setFromBot(true);
        // The acknowledgement is posted for every result, before the outcome is known.
        acknowledgement.setText("સારુ");
        VaatActivity.chatAdapter.addMessage(acknowledgement);

        // This is a case-sensitive substring test, so a word such as "news" anywhere in the phrase
        // also opens the dialer.
        if (details.contains("new")) {
            Intent dial = new Intent(Intent.ACTION_DIAL);
            context.startActivity(dial);
        } else {
            try {
                // Trimming removes outer spaces, which would otherwise split into empty words that
                // match everyone.
                details = details.trim();
                ArrayList<Contact> contacts = findContacts(details);
                if (contacts.size() == 0) {
                    ChatMessage reply = new ChatMessage();
                    reply.setFromBot(true);
                    reply.setText("ક્ષમા કરશો! હું અસમર્થ છું.");
                    VaatActivity.chatAdapter.addMessage(reply);
                } else {
                    for (Contact contact : contacts) {
                        ChatMessage reply = new ChatMessage();
                        reply.setFromBot(true);
                        reply.setText(contact.getName() + " " + contact.getPhone());
                        // The action code goes on each listed row, even when several contacts
                        // matched and nothing is dialed.
                        if(actionMode == 1){
                            reply.setAction(1);
                        }
                        if(actionMode == 2){
                            reply.setAction(2);
                        }
                        VaatActivity.chatAdapter.addMessage(reply);
                    }

                    // Call or message only when exactly one contact matched
                    switch (contacts.size()) {
                        case 1: {
                            try {
                                if(actionMode == 1){
                                    // Without CALL_PHONE it returns silently: no call, no message
                                    // and no permission request.
                                    if (ActivityCompat.checkSelfPermission((Activity) context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    // Uri.encode escapes characters such as + and #, so the number
                                    // keeps them inside the tel: URI; a leading + becomes %2B.
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(contacts.get(0).getPhone())));
                                    context.startActivity(callIntent);
                                }
                                if(actionMode == 2){
                                    // ACTION_SENDTO only opens a messaging app with the recipient
                                    // filled in, so no permission is checked here.
                                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"    + Uri.encode(contacts.get(0).getPhone())));
                                    context.startActivity(sendIntent);
                                }
                            } catch (ActivityNotFoundException e) {
                                ChatMessage errorMessage = new ChatMessage();
                                errorMessage.setFromBot(true);
                                errorMessage.setText("ક્ષમા કરશો! હું અસમર્થ છું.");
                                VaatActivity.chatAdapter.addMessage(errorMessage);
                            }
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                ChatMessage reply = new ChatMessage();
                reply.setFromBot(true);
                reply.setText("મને માફ કરો! હું અસમર્થ છું.");
                VaatActivity.chatAdapter.addMessage(reply);
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }
}
