/*
 * Turns each speech-recognition result into a chat exchange: the top hypothesis is cleaned, shown
 * as a user message and posted to a query endpoint, whose JSON reply names a device command, gives
 * answers, lists suggestions or reports no match. Matched commands go through executeCommand,
 * which switches on a numeric id and a tag to launch screens, toggle radios or the flashlight,
 * request permissions, or start a location lookup that ends in fetchWeather or an address reply.
 * Replies are spoken and shown through the static text-to-speech helper and chat adapter on
 * VaatActivity. With no match, one request object is reused for a translate, lookup and
 * back-translate chain that builds an info card or falls back to a web search. The isBusy flag,
 * questionCount and the request and queue fields are shared by recognizer callbacks, network
 * callbacks and a 15 second timer, and onReadyForSpeech uses them to cancel pending work.
 */
package vaat.techsamvaad.voice;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.CameraActivity;
import vaat.techsamvaad.activity.ImagesActivity;
import vaat.techsamvaad.activity.ListOfSearch;
import vaat.techsamvaad.activity.MusicScreen;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.activity.VideoActivity;
import vaat.techsamvaad.activity.WebViewActivity;
import vaat.techsamvaad.listener.LocationCallback;
import vaat.techsamvaad.callback.ResponseCallback;
import vaat.techsamvaad.callback.SuggestionCallback;
import vaat.techsamvaad.flash.Flashlight;
import vaat.techsamvaad.image.ImageLoader;
import vaat.techsamvaad.location.LocationTracker;
import vaat.techsamvaad.model.ChatMessage;
import vaat.techsamvaad.request.ApiClient;
import vaat.techsamvaad.util.AppUtils;
import vaat.techsamvaad.parser.ResponseParser;

/**
 * Listener for the speech recognize event.
 */

public class VoiceCommandListener implements RecognitionListener {

    /**
     * Used as a plain Context, but finishing, permission requests and the web-search fallback cast
     * it to Activity, so those paths need the listener to be built with an Activity.
     */
    private Context context;

    /**
     * Set true when the query request starts and cleared once an answer, error or final chain
     * stage is handled; the 15 second timer in onResults reads it to decide whether the answer is
     * still outstanding.
     */
    boolean isBusy=false;
    // Counts the questions sent, so that a timer knows whether a later one has followed its own.
    int questionCount=0;
    /**
     * Most recent chat message built here, user or bot; each branch replaces it before speaking,
     * while fetchWeather and the query error path build local messages instead.
     */
    private ChatMessage reply;
    /**
     * Created lazily by the first flashlight command and then kept, so a later stop acts on the
     * same instance that was turned on.
     */
    private Flashlight flashlight;
    private Vibrator vibrator = null;
    /**
     * Queue of the latest query or weather call; onReadyForSpeech cancels by tag through it and
     * then sets it to null.
     */
    private RequestQueue requestQueue = null;
    private String logTag = "Record Listening";
    /**
     * Receives the raw weather body together with the query in fetchWeather.
     */
    private ResponseParser weatherParser = null;
    /**
     * Latest recognized sentence after cleaning and normalizing; the no-match path strips question
     * phrases from it in place, and case 12 sends it as the search query.
     */
    private String recognizedText="";
    /**
     * Together with actionName and commandId, holds the last command matched in onResults, stored
     * lowercased before executeCommand runs and read through the getters below.
     */
    private String commandText = "";
    private String actionName="";
    private int commandId = 0;
    /**
     * Request of the latest call; the no-match chain reconfigures this same object for every
     * stage, so its tag stays the one onReadyForSpeech cancels.
     */
    private ApiClient request=null;
    private AlarmManager alarmManager;
    /**
     * Built once in the constructor; getLocationProvider hands it out.
     */
    private LocationTracker locationProvider;


    /**
     * Resolves the vibrator and alarm services and builds the parser and location tracker up
     * front; no listening starts and no request is sent here.
     */
    public VoiceCommandListener(Context context) {
        this.context = context;
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        weatherParser = new ResponseParser();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        locationProvider = new LocationTracker(this.context);
    }

    /**
     * Executes a specific voice command based on its ID and tag.
     *
     * @param commandId the unique identifier for the command
     * @param commandTag the action tag for the command (e.g. "open", "start")
     * @param commandText the text associated with the command (e.g. a package name or "wifi")
     */
    private void executeCommand(int commandId, String commandTag, String commandText) {
        // Only cases 11 and 12 leave the switch with break; every other case returns inside it, so
        // only those two reach the guarded startActivity at the end.
        Intent intent;
        // commandId comes from the server's "id" and commandTag from "action_todo" lowercased; an
        // id or tag not handled below ends the call silently.
        switch (commandId) {
            case 1: // End session
                // Only the exact tag is accepted. Any other tag returns without acting.
                if (!commandTag.equals("exit app")) return;
                ((Activity) context).finish();
                return;

            // Both "nearby" and "myadd" wait for a location fix; the callback runs later, so this
            // method returns before any screen opens or any reply is spoken.
            case 2: // Location
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    switch (commandTag) {
                        case "nearby":
                            // Get current location and list nearby places
                            getLocationProvider().startUpdates(new LocationCallback() {
                                @Override
                                public void onLocationReceived(Location location, int status) {
                                    // A status of 1 is the only success value; a null fix or any
                                    // other status speaks a fixed prompt with no chat message
                                    // instead.
                                    if (location != null && status == 1) {
                                        try {
                                            // Open list activity for nearby places
                                            Intent intent = new Intent(context, ListOfSearch.class);
                                            // The target screen receives the trimmed command text
                                            // and both coordinates under these extra keys.
                                            intent.putExtra("strResult_text", commandText.trim());
                                            intent.putExtra("my_longitude", location.getLongitude());
                                            intent.putExtra("my_latitude", location.getLatitude());
                                            context.startActivity(intent);
                                        } catch (Exception e) {
                                            reply = new ChatMessage();
                                            reply.setFromBot(true);
                                            isBusy = false;
                                            reply.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");
                                            VaatActivity.textToSpeech.speak(reply.getText(), reply);
                                        }
                                    } else {
                                        VaatActivity.textToSpeech.speak("લોકેશન સેવાઓ ચાલુ કરો", null);
                                    }
                                }
                            });
                            break;
                        case "myadd":
                            // Get current location
                            getLocationProvider().startUpdates(new LocationCallback() {
                                @Override
                                public void onLocationReceived(Location location, int status) {
                                    if (location != null && status == 1) {
                                        try {
                                            // Get list of addresses from the location
                                            Geocoder geocoder = new Geocoder(context);
                                            // At most one address is asked for; an I/O failure
                                            // from the geocoder lands in the catch below, which
                                            // clears isBusy and speaks the shared retry text.
                                            ArrayList<Address> addresses = (ArrayList<Address>) geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                                            // An empty or null result list ends the callback with
                                            // nothing spoken and no message shown.
                                            if (addresses != null && addresses.size() > 0) {
                                                // Display address and speak it
                                                Address address = addresses.get(0);
                                                reply = new ChatMessage();
                                                reply.setFromBot(true);
                                                // The first address line becomes the message text,
                                                // while a separate fixed phrase is what gets spoken.
                                                reply.setText(address.getAddressLine(0));
                                                VaatActivity.textToSpeech.speak("તમે અહિંયા છો", reply);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            reply = new ChatMessage();
                                            reply.setFromBot(true);
                                            isBusy = false;
                                            reply.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");
                                            VaatActivity.textToSpeech.speak(reply.getText(), reply);
                                        }
                                    } else {
                                        VaatActivity.textToSpeech.speak("લોકેશન સેવાઓ ચાલુ કરો", null);
                                    }
                                }
                            });
                            break;
                        default:
                            return;

                    }
                    return;
                } else {
                    //Location Permission not granted
                    ActivityCompat.requestPermissions(((Activity) this.context), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 203);
                    return;
                }

            case 3: // Take Selfie
                // Check if permission to access camera has been granted
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // The tag is checked only after the permission test, so a wrong tag without
                    // camera permission still triggers the permission request.
                    if (!commandTag.equals("take selfie")) return;
                    // Check if the device has a front-facing camera
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                        // Open CameraActivity if a front-facing camera is present
                        context.startActivity(new Intent(this.context, CameraActivity.class));
                    }
                    return;
                } else {
                    ActivityCompat.requestPermissions(((Activity) this.context), new String[]{Manifest.permission.CAMERA}, 204);
                    return;
                }

            case 4: // Show Weather
                // Check if permission to access fine location has been granted
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // As in case 2, missing location permission sends request code 203 and the
                    // command is dropped.
                    if (!commandTag.equals("show weather")) return;
                    // If the command is to show weather, get the device's current location
                    // using the LocationTracker class
                    getLocationProvider().startUpdates(new LocationCallback() {
                        @Override
                        public void onLocationReceived(Location location, int status) {
                            if (location != null && status == 1) {
                                // If the location is successfully obtained, fetch the weather
                                // for the current location using the fetchWeather method
                                fetchWeather(location, VoiceCommandListener.this.commandText.toLowerCase());
                            } else {
                                // If the location is not available, display an error message
                                // and speak it using the Text-to-Speech engine
                                reply = new ChatMessage();
                                reply.setFromBot(true);
                                reply.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");
                                VaatActivity.textToSpeech.speak(reply.getText(), reply);
                            }
                        }
                    });
                    return;
                } else {
                    ActivityCompat.requestPermissions(((Activity) this.context), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 203);
                    return;
                }

            // The tag picks the direction and commandText picks the service; a successful toggle
            // returns with no reply, and only the already-in-that-state branches reach the spoken
            // reply.
            case 5: // start / stop
                switch (commandTag) {
                    case "start":
                        // Start bluetooth, wifi, flashlight

                        reply = new ChatMessage();
                        reply.setFromBot(true);

                        switch (commandText) {
                            case "bluetooth":
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (!adapter.isEnabled()) {
                                    // Returns right after asking the adapter to switch on, so no
                                    // confirmation is spoken or shown.
                                    adapter.enable();
                                    return;
                                } else {
                                    reply.setText("આ સેવા પહેલેથી શરૂ છે");
                                }
                                break;

                            case "wifi":
                                // The Wi-Fi branch follows the same pattern: toggle and return, or
                                // set the reply text when the radio is already in the requested
                                // state.
                                WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                                if (!wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(true);
                                    return;
                                } else {
                                    reply.setText("આ સેવા પહેલેથી શરૂ છે");
                                }
                                break;

                            case "flashlight":
                                if (flashlight == null) {
                                    // Flashlight is built on first use for either start or stop
                                    // and kept in the field.
                                    flashlight = new Flashlight(this.context);
                                }
                                flashlight.turnOn();
                                return;

                            default:
                                return;
                        }

                        // Speak response
                        VaatActivity.textToSpeech.speak(reply.getText(), reply);
                        break;

                    case "stop":
                        // stop bluetooth, wifi, flashlight

                        reply = new ChatMessage();
                        reply.setFromBot(true);

                        switch (commandText) {
                            case "bluetooth":
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter.isEnabled()) {
                                    adapter.disable();
                                    return;
                                } else {
                                    // Set only when the adapter is already off; a successful
                                    // disable returns above without speaking.
                                    reply.setText("આ સેવા પહેલાથી જ બંધ છે");
                                }
                                break;

                            case "wifi":
                                WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                                if (wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(false);
                                    return;
                                } else {
                                    reply.setText("આ સેવા પહેલાથી જ બંધ છે");
                                }
                                break;

                            case "flashlight":
                                if (flashlight == null) {
                                    flashlight = new Flashlight(this.context);
                                }
                                flashlight.turnOff();
                                return;

                            default:
                                return;
                        }

                        // Speak response
                        VaatActivity.textToSpeech.speak(reply.getText(), reply);
                        break;

                    default:
                        return;

                }
                return;

            case 6: // Open
                // The server's "specify" value is used as a package name, lowercased and trimmed;
                // a null launch intent means no launchable package by that name, which gets the
                // not-installed reply.
                if (!commandTag.equals("open")) return;
                // if the user says "open [app name]"
                try {
                    String packageName = commandText.toLowerCase().trim();
                    intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        // NEW_TASK allows launching from a non-Activity context, and
                        // REORDER_TO_FRONT brings an existing instance of that activity forward
                        // instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // launch the app
                        context.startActivity(intent);
                    } else {
                        // the app is not installed
                        reply = new ChatMessage();
                        reply.setFromBot(true);
                        reply.setText("આ એપ્લિકેશન તમારા મોબાઇલમાં ઉપલબ્ધ નથી");
                        VaatActivity.textToSpeech.speak(reply.getText(), reply);
                    }
                } catch (Exception e) {
                    // launch failures are ignored
                }
                return;
            case 7: // Send Message | Dial
                // commandText selects the channel: "call", "message" or "1message"; any other
                // value does nothing.
                if (!commandTag.equals("dial_send")) return;

                switch (commandText) {
                    case "call":
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // If the permission has been granted, then start the dialer activity
                            intent = new Intent(Intent.ACTION_DIAL);
                            context.startActivity(intent);
                        } else {
                            // If the permission has not been granted, then request it
                            ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.CALL_PHONE}, 205);
                        }
                        return;

                    case "message":
                        VaatActivity.textToSpeech.speak("આમાંથી પસંદ કરો", null);
                        // An empty plain-text share shown through a chooser lets the user pick any
                        // app that accepts text, after the same title phrase is spoken.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
                        context.startActivity(Intent.createChooser(sharingIntent, "આમાંથી પસંદ કરો"));
                        return;

                    case "1message":
                        // Open the default messaging app
                        intent = new Intent(Intent.ACTION_VIEW);
                        // The bare "sms:" URI opens the default messaging app with no recipient.
                        intent.setData(Uri.parse("sms:"));
                        context.startActivity(intent);

                        return;
                    default:
                        return;
                }

            case 8: // Show Photos / video
                // Photos and videos both need storage read permission; request code 206 is shared
                // with case 10.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    switch (commandTag) {
                        case "show_photo":
                            // A blank specify value ends the command without opening a screen.
                            if (TextUtils.isEmpty(commandText.trim()))
                                return;
                            intent = new Intent(context, ImagesActivity.class);
                            intent.putExtra("listImageByCommand", commandText.trim());
                            break;
                        case "show_video":
                            if (TextUtils.isEmpty(commandText.trim()))
                                return;
                            intent = new Intent(context, VideoActivity.class);
                            // The video screen receives its filter under the same extra key as the
                            // image screen.
                            intent.putExtra("listImageByCommand", commandText.trim());
                            break;
                        default:
                            return;
                    }
                    // Started without the ActivityNotFoundException guard used at the end of the
                    // method.
                    context.startActivity(intent);
                    return;
                } else {
                    ActivityCompat.requestPermissions(((Activity) this.context), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 206);
                    return;
                }

            case 9: // Set Timer: recognised but not acted on
                return;

            case 10: // Show Songs
                // Songs need only storage permission; no tag or text is checked, so any tag opens
                // the music screen.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    intent = new Intent(context, MusicScreen.class);
                    context.startActivity(intent);
                    return;
                } else {
                    ActivityCompat.requestPermissions(((Activity) this.context), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 206);
                    return;
                }

            case 11: // Open link in a web view
                // Here the tag is the page title and the text the link, so any tag value opens the
                // web view.
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", commandTag.trim());
                intent.putExtra("link", commandText.trim());
                break;

            case 12: // Youtube search
                // Only the "sy" tag searches; the intent is pinned to a single app package, so a
                // missing app surfaces as ActivityNotFoundException at the end.
                if (!commandTag.equals("sy")) return;

                intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                // The query is the whole recognized sentence, not the server's specify value.
                intent.putExtra("query", recognizedText);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            case 13: //Current Day | Current Time
                Date date;
                String timestamp;

                switch (commandTag) {
                    case "cur_day":
                        date = Calendar.getInstance().getTime();
                        // The pattern gives day, month name and year separated by spaces, so
                        // split(" ")[1] is the month name and [0] the two-digit day; the month
                        // name follows the default locale.
                        timestamp = new SimpleDateFormat("dd MMMM yyyy").format(date);

                        reply = new ChatMessage();
                        reply.setFromBot(true);
                        reply.setText("આજની તારીખ " + timestamp + " છે.");
                        VaatActivity.textToSpeech.speak("આજે " + timestamp.split(" ")[1] + " મહિનાની " + timestamp.split(" ")[0] + " તારીખ છે.", reply);
                        return;

                    case "cur_time":
                        date = Calendar.getInstance().getTime();
                        // For 14:07:33, split(":") yields "14" and "07" for the spoken sentence,
                        // while the chat message shows the full value with seconds.
                        timestamp = new SimpleDateFormat("HH:mm:ss").format(date);

                        reply = new ChatMessage();
                        reply.setFromBot(true);
                        reply.setText("અત્યારે " + timestamp + " વાગ્યા છે.");
                        VaatActivity.textToSpeech.speak("અત્યારે " + timestamp.split(":")[0] + " વાગી ને " + timestamp.split(":")[1] + " મિનટ થઇ છે.", reply);
                        return;

                    default:
                        return;
                }

            default:
                return;
        }

        // If there is an intent to be started, start it; a missing app is told as for "open"
        try {
            // Only cases 11 and 12 arrive here; a missing target activity is answered with the
            // same not-installed reply as case 6.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            reply = new ChatMessage();
            reply.setFromBot(true);
            reply.setText("આ એપ્લિકેશન તમારા મોબાઇલમાં ઉપલબ્ધ નથી");
            VaatActivity.textToSpeech.speak(reply.getText(), reply);
        }
    }

    /**
     * Returns the LocationTracker instance.
     * If the instance is null, it creates a new instance based on the Activity context.
     *
     * @return the LocationTracker instance.
     */
    public LocationTracker getLocationProvider() {
        // The field is set in the constructor, so the stored tracker is normally returned; the
        // fallback tracker is built fresh on each call and not saved back.
        if (locationProvider != null) {
            // Return the existing instance of the LocationTracker
            return locationProvider;
        } else {
            // Return a new instance of the LocationTracker
            return new LocationTracker(context);
        }
    }

    /**
     * Fetches weather information based on the provided location and query.
     *
     * @param location The current geographical location.
     * @param query The search query.
     */
    public void fetchWeather(Location location, String query) {
        // Case 4 passes the lowercased command text; an empty or null query skips the request
        // entirely.
        if (TextUtils.isEmpty(query))
            return;

        // Create a new ApiClient for the weather search
        request = new ApiClient();
        request.setHttpMethod(Request.Method.GET);
        request.setUrl(AppUtils.buildLocationQuery(location));
        request.setTag("weather_tag");
        // A new Volley queue is created for each call.
        requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request.buildResponseRequest(new ResponseCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(VolleyError error) {
                // On failure the loading indicator is hidden and isBusy cleared; the retry text
                // goes into the message while the spoken argument is an empty string.
                AppUtils.hideLoading(context);
                isBusy = false;
                ChatMessage reply = new ChatMessage();
                reply.setFromBot(true);
                reply.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");
                VaatActivity.textToSpeech.speak("", reply);
            }

            @Override
            public void onResponse(String response) {
                // No further handling happens in this class; the raw body and the query are handed
                // to the parser.
                weatherParser.showWeather(response, query);
            }
        }));

    }

    /**
     * Stores the value as given; getCommandText trims on read.
     */
    public void setCommandText(String commandText) {
        this.commandText = commandText;
    }

    public int getCommandId() {
        return commandId;
    }

    public String getCommandText() {
        return commandText.trim();
    }

    /**
     * Trimmed on read, like getCommandText; the stored value was lowercased in onResults.
     */
    public String getActionName() {
        return actionName.trim();
    }

    @Override
    public void onBeginningOfSpeech() {
        // New speech clears the busy flag, so a pending 15 second timer for an earlier question
        // finds it false and shows no slow-internet dialog.
        isBusy = false;
    }

    @Override
    public void onBufferReceived(byte[] arg0) {
        Log.d(logTag, "onBufferRecieved");
    }

    @Override
    public void onEndOfSpeech() {
        // Shows the end-of-speech mic image, then after 1150 ms on this thread's looper switches
        // back to the steady mic image.
        ImageLoader.loadImage(context, R.drawable.end_make_mic);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageLoader.loadImage(context, R.drawable.gif_mic_stady);
            }
        }, 1150);
    }

    @Override
    public void onError(int error) {
        String errorMessage;
        // Each recognizer error code maps to a log message; client and busy errors map to an empty
        // message, which skips the image change below.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT: // 5
                errorMessage = "";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: // 9
                errorMessage = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK: // 2
                errorMessage = "Network error";
                // Network, timeout and server errors also speak the same fixed no-internet prompt,
                // with no chat message.
                VaatActivity.textToSpeech.speak("ઇન્ટરનેટ ઉપલબ્ધ નથી", null);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // 1
                errorMessage = "Network timeout";
                VaatActivity.textToSpeech.speak("ઇન્ટરનેટ ઉપલબ્ધ નથી", null);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // 8
                errorMessage = "";
                break;
            case SpeechRecognizer.ERROR_SERVER: // 4
                errorMessage = "error from server";
                VaatActivity.textToSpeech.speak("ઇન્ટરનેટ ઉપલબ્ધ નથી", null);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input";
                break;
            default:
                errorMessage = "Didn't understand, please try again.";
                break;
        }

        // Every error code clears isBusy and hides the loading indicator.
        isBusy = false;
        Log.d("mohan", errorMessage);
        if (!TextUtils.isEmpty(errorMessage)) {
            // Non-empty messages show the end mic image and, after the same 1150 ms delay as
            // onEndOfSpeech, restore the steady mic image.
            ImageLoader.loadImage(context, R.drawable.end_make_mic);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String[] messageCount = {
                            "શું તમે ફ રી બોલશો",
                            "આ વસ્તુ  મને  સમજાઈ  નહિ"};

                    Random random = new Random();
                    int randomIndex = random.nextInt(messageCount.length);
                    ImageLoader.loadImage(context, R.drawable.gif_mic_stady);

                }
            }, 1150);
        }
        AppUtils.hideLoading(context);

    }

    @Override
    public void onEvent(int arg0, Bundle arg1) {
    }

    @Override
    public void onPartialResults(Bundle arg0) {
    }

    @Override
    public void onReadyForSpeech(Bundle arg0) {
        // Stop the Text-to-Speech (TTS) engine from playing if it exists
        if (VaatActivity.textToSpeech != null) {
            VaatActivity.textToSpeech.stop();
        }
        // Log a message to indicate that the app is ready to receive user's voice input
        Log.d(logTag, "User sound has been coming.");

        // If there is a pending request, cancel it and set the queue to null
        if (requestQueue != null) {
            if (request != null && !TextUtils.isEmpty(request.getTag())) {
                requestQueue.cancelAll(request.getTag());
            }
            // A null queue here is why the timer in onResults wraps its cancelAll in a
            // NullPointerException catch.
            requestQueue = null;
        }

    }

    @Override
    public void onResults(Bundle results) {
        // Get the recognized text from the results parameter
        recognizedText = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
        try {
            // Get the user ID from the shared preferences
            String mId = context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE).getString("id", "-1");

            // Load animations for sliding in messages
            Animation rightAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
            // leftAnim is only used later, for the info card built at the end of the no-match
            // chain.
            Animation leftAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);

            // Clean the recognized text and normalize it
            recognizedText = AppUtils.cleanText(recognizedText);
            // Cleaning runs before normalizing, and the result is both shown and sent, so the chat
            // shows exactly what the server receives, apart from trimming.
            recognizedText = AppUtils.normalizeText(recognizedText);

            // Create a new ChatMessage object and set its properties
            reply = new ChatMessage();
            reply.setFromBot(false);
            reply.setText(recognizedText.trim());
            reply.setAnimation(rightAnim); //  slidein animation
            // The user's words are added before any request, so they appear even when the request
            // fails.
            VaatActivity.chatAdapter.addMessage(reply); // add message to ui

            // create API Client

            request = new ApiClient();
            request.setHttpMethod(Request.Method.POST);
            request.setUrl(AppUtils.queryUrl());
            // The query is tagged SPEECH_TAG, the same tag every later stage of the no-match chain
            // uses, so one cancelAll in onReadyForSpeech stops whichever is pending.
            request.setTag(AppUtils.SPEECH_TAG);

            // create Request queue
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request.fetchResult(recognizedText, mId, new ResponseCallback() {

                @Override
                public void onStart() {
                    isBusy = true;
                    Log.d("mohan", String.valueOf(System.currentTimeMillis()));

                    // If the flag is still set after 15000 ms, no answer has come yet. The
                    // slow-internet dialog shows, closes itself after 1000 ms, the same text is
                    // spoken, and the tag is passed to requestQueue. A later question has its own
                    // timer, so this one then does nothing.
                    final int asked = ++questionCount;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (asked != questionCount) return;
                            if (isBusy) {
                                AppUtils.hideLoading(context);
                                final Dialog dialog = new Dialog(context);
                                dialog.setCancelable(true);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.alert_dialog);
                                TextView title = (TextView) dialog.findViewById(R.id.alert_text);
                                title.setText(context.getResources().getString(R.string.slow_internet));
                                TextView thik = (TextView) dialog.findViewById(R.id.alert_thik_6);
                                thik.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                    }
                                });
                                dialog.show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing())
                                            dialog.dismiss();
                                        VaatActivity.textToSpeech.speak(context.getResources().getString(R.string.slow_internet), null);

                                        try {
                                            requestQueue.cancelAll(request.getTag());
                                        } catch (NullPointerException e) {
                                        }
                                    }
                                }, 1000);
                            }
                            // The flag is cleared after the check either way, so the dialog can
                            // appear at most once per question.
                            isBusy = false;
                        }
                    }, 15000);
                }

                @Override
                public void onError(VolleyError e) {
                    // A network failure clears isBusy, hides loading and shows the retry text with
                    // an empty spoken string, as fetchWeather does.
                    isBusy = false;
                    Log.d("mohan", e.toString());
                    AppUtils.hideLoading(context);
                    ChatMessage reply = new ChatMessage();
                    reply.setFromBot(true);
                    reply.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");
                    VaatActivity.textToSpeech.speak("", reply);
                }

                @Override
                public void onResponse(String response) {
                    // A non-empty body must hold integer "success" and "type"; a missing key
                    // throws JSONException, which is logged below before isBusy is cleared.
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            AppUtils.hideLoading(context);

                            JSONObject jsonObj = new JSONObject(response);
                            int success = jsonObj.getInt("success");
                            int type = jsonObj.getInt("type");

                            // Direct match
                            if (success == 1) {
                                Log.d("mohan1", String.valueOf(System.currentTimeMillis()));
                                // type 1 is a command, 2 a list of answers and 3 a list of
                                // suggestions; any other type does nothing and still reaches the
                                // return below.
                                switch (type) {
                                    // Match with command
                                    case 1:
                                        // Handle voice commands from the user
                                        // Get the response from the API and parse it as JSON
                                        JSONArray commands = jsonObj.getJSONArray("result");

                                        // Create sets to store the unique command data
                                        Set<Integer> commandIds = new HashSet<>();
                                        // Sets collapse duplicates, so several rows count as one
                                        // command when id, action_todo and specify agree; for
                                        // example two rows with id 5, "open" and the same specify
                                        // still execute even if their suggest values differ.
                                        Set<String> commandRequests = new HashSet<>();
                                        Set<String> commandSuggestions = new HashSet<>();
                                        Set<String> commandActions = new HashSet<>();
                                        Set<String> commandTexts = new HashSet<>();

                                        // Loop through the JSONArray of command data
                                        for (int i = 0; i < commands.length(); i++) {
                                            JSONObject responseObj = commands.getJSONObject(i);

                                            // Extract the command data from the JSON object and add it to the sets
                                            commandIds.add(responseObj.getInt("id"));
                                            commandRequests.add(responseObj.getString("request"));
                                            commandSuggestions.add(responseObj.getString("suggest"));
                                            commandActions.add(responseObj.getString("action_todo"));
                                            commandTexts.add(responseObj.getString("specify"));
                                        }

                                        // If there is only one unique command data set, execute the command
                                        if (commandIds.size() == 1 && commandActions.size() == 1 && commandTexts.size() == 1) {
                                            commandId = commandIds.iterator().next();
                                            actionName = commandActions.iterator().next().toLowerCase();
                                            // Lowercased before storing, so executeCommand
                                            // compares against lowercase tags and service names.
                                            commandText = commandTexts.iterator().next().toLowerCase();

                                            // Set the command text and execute the command
                                            setCommandText(commandText);
                                            executeCommand(commandId, actionName, commandText);
                                        } else {
                                            // If there are multiple unique command data sets, suggest the user's request
                                            List<String> suggestions = new ArrayList<>(commandSuggestions);
                                            Collections.shuffle(suggestions);

                                            // Randomly select a starting point for the suggestions
                                            Random random = new Random();
                                            // The random start is drawn over the shuffled list.
                                            int startPoint = random.nextInt(suggestions.size());

                                            StringBuilder sb = new StringBuilder();
                                            sb.append("જેમ કે:-<br />");

                                            // If there are more than two suggestions, select two consecutive suggestions
                                            // starting from the randomly selected starting point
                                            if (suggestions.size() > 2) {
                                                // With five suggestions and startPoint 4, the loop
                                                // takes index 4 and then 5 % 5 = 0, wrapping to the
                                                // front; with exactly three, any start still gives
                                                // two different entries.
                                                for (int i = startPoint; i < startPoint + 2; i++) {
                                                    sb.append(suggestions.get(i % suggestions.size()) + "<br/>");
                                                }
                                            } else {
                                                // If there are only one or two suggestions, select all of them
                                                for (String suggestion : suggestions) {
                                                    sb.append(suggestion + "<br/>");
                                                }
                                            }

                                            // Set the selected suggestions as the response and speak it
                                            reply = new ChatMessage();
                                            reply.setFromBot(true);
                                            reply.setText(sb.toString());
                                            // The chosen suggestions go into the message,
                                            // separated by HTML line breaks, while a fixed
                                            // invitation phrase is spoken.
                                            VaatActivity.textToSpeech.speak("તમે આમાંથી પ્રયાસ કરી શકો છો", reply);
                                        }
                                        // Request handled
                                        isBusy = false;
                                        break;

                                    // Direct answer from the server
                                    case 2:
                                        JSONArray answers = jsonObj.getJSONArray("result");
                                        List<String> list = new ArrayList<String>();
                                        for (int count = 0; count < answers.length(); count++) {
                                            JSONObject object = answers.getJSONObject(count);
                                            // Each "ans" may hold several variants separated by
                                            // "%"; for answers "a%b" and "c" the list is [a, b,
                                            // c], upperBound is 2 and nextInt(3) picks index 0, 1
                                            // or 2 with equal chance.
                                            String[] split = object.getString("ans").split("%");
                                            for (String string : split) {
                                                list.add(string);
                                            }
                                        }
                                        // Get a random item from the list
                                        int lowerBound = 0;
                                        int upperBound = list.size() - 1;
                                        int randomNumber = new Random().nextInt(upperBound - lowerBound + 1) + lowerBound;

                                        reply = new ChatMessage();
                                        reply.setFromBot(true);
                                        reply.setText(list.get(randomNumber));
                                        VaatActivity.textToSpeech.speak(reply.getText(), reply);
                                        isBusy = false;
                                        break;

                                    // display list of suggestions
                                    case 3:
                                        reply = new ChatMessage();
                                        reply.setFromBot(true);

                                        // Every row's "suggestion" is listed, unlike type 1, which
                                        // shows at most two.
                                        JSONArray suggestionList = jsonObj.getJSONArray("result");
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("જેમ કે:-<br />");
                                        for (int i = 0; i < suggestionList.length(); i++) {
                                            sb.append(suggestionList.getJSONObject(i).getString("suggestion") + "<br />");
                                        }

                                        reply.setText(sb.toString());
                                        VaatActivity.textToSpeech.speak("તમે આમાંથી પ્રયાસ કરી શકો છો", reply);
                                        isBusy = false;
                                        break;

                                    default:
                                        break;
                                }

                            } else if (success == 0) {
                                // Shared between the lookup and the final translation step
                                final String[] image = {""}, url = {""};

                                // translate recognized text to english
                                String[] separators = {"કોણ છે", "ક્યાં છે", "કયા છે", "કયારે છે", "કેમ છે", "કયું છે", "કોણે છે", "કેવું છે", "ક્યારના છે", "કેવી છે", "કોના છે", "કોની છે", "કોણ છે", "શું છે", "સું છે", "ક્યારે છે ", "કેવા છે ", "કેવી છે ", "કેવો  છે"};
                                for (String sep : separators) {
                                    // replace removes every occurrence of each phrase, and it
                                    // changes the field itself, so the web-search fallback later
                                    // uses the stripped text.
                                    recognizedText = recognizedText.replace(sep, "");
                                }

                                // The same request object is switched from POST to GET here and
                                // reconfigured again for each later stage, always keeping
                                // SPEECH_TAG.
                                request.setHttpMethod(Request.Method.GET);
                                request.setUrl(AppUtils.translate("gu", "en", recognizedText.trim()));
                                request.setTag(AppUtils.SPEECH_TAG);
                                // The switch below treats type 0 as the translated question, 1 as
                                // the lookup body and 2 as the back-translated card text, each
                                // stage queuing the next on the same queue.
                                requestQueue.add(request.translate(new SuggestionCallback() {
                                    @Override
                                    public void onResult(String response, final int type) {
                                        // These locals reset on every callback; only image and url
                                        // carry over to the final stage, through the arrays.
                                        String name = "", description = "", articleBody = "";

                                        switch (type) {
                                            // translated text: look it up
                                            case 0:
                                                request.setHttpMethod(Request.Method.GET);
                                                // The translated English text becomes the lookup
                                                // URL; its result comes back through this callback.
                                                request.setUrl(AppUtils.translateResult(response));
                                                request.setTag(AppUtils.SPEECH_TAG);
                                                requestQueue.add(request.buildTranslationRequest());
                                                break;

                                            // parse the lookup result
                                            case 1:
                                                try {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    JSONArray itemListElements = jsonObject.getJSONArray("itemListElement");
                                                    // Only the first element is used; an empty list
                                                    // clears isBusy and opens a web search with the
                                                    // stripped recognized text.
                                                    if (itemListElements.length() > 0) {
                                                        JSONObject allElementObject = itemListElements.getJSONObject(0);
                                                        JSONObject result = allElementObject.getJSONObject("result");

                                                        if (result.has("name"))
                                                            name = result.getString("name");
                                                        if (result.has("description"))
                                                            description = result.getString("description");
                                                        if (result.has("image") && result.getJSONObject("image").has("contentUrl"))
                                                            image[0] = result.getJSONObject("image").getString("contentUrl");
                                                        if (result.has("detailedDescription")) {
                                                            JSONObject detailedDescriptionString = result.getJSONObject("detailedDescription");

                                                            if (detailedDescriptionString.has("articleBody"))
                                                                articleBody = detailedDescriptionString.getString("articleBody");

                                                            if (detailedDescriptionString.has("url"))
                                                                url[0] = detailedDescriptionString.getString("url");
                                                        }

                                                        // name, description, articleBody and image must all
                                                        // be non-empty, while url may stay empty; otherwise
                                                        // a web search opens instead.
                                                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(description) && !TextUtils.isEmpty(articleBody) && !TextUtils.isEmpty(image[0])) {
                                                            StringBuilder sb = new StringBuilder();
                                                            // For name "Foo" and description "Bar." this gives
                                                            // "Foo .@ Bar. @ " followed by the body, so two "@"
                                                            // marks split three parts and each of the first two
                                                            // ends with a period before translation.
                                                            sb.append(name.endsWith(".") ? (name + " @ ") : (name + " .@ "));
                                                            sb.append(description.endsWith(".") ? (description + " @ ") : (description + " .@ "));
                                                            sb.append(articleBody);

                                                            request.setHttpMethod(Request.Method.GET);
                                                            request.setUrl(AppUtils.translate("en", "gu", sb.toString()));
                                                            request.setTag(AppUtils.SPEECH_TAG);
                                                            // Translation goes from English back to the source
                                                            // language; its result returns as the final stage.
                                                            requestQueue.add(request.buildTranslationRequest());
                                                        } else {
                                                            isBusy = false;

                                                            // Starting the web search casts context to Activity,
                                                            // so this fallback also needs an Activity context.
                                                            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                                            intent.putExtra("query", recognizedText);
                                                            ((Activity) context).startActivity(intent);
                                                        }
                                                    } else {
                                                        isBusy = false;

                                                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                                        intent.putExtra("query", recognizedText);
                                                        ((Activity) context).startActivity(intent);
                                                    }


                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    // A malformed lookup body only clears isBusy;
                                                    // nothing is spoken or shown.
                                                    isBusy = false;
                                                }

                                                break;

                                            // translated result: show it
                                            case 2:
                                                // Relies on both "@" marks surviving translation:
                                                // index 0 becomes the title, 1 the description and 2
                                                // the body text, while the image and link come from
                                                // the lookup stage.
                                                String[] appendImage = response.split("@");

                                                ChatMessage link = new ChatMessage();
                                                link.setUrl(url[0]);
                                                link.setImageUrl(image[0]);
                                                link.setTitle(appendImage[0].trim());
                                                link.setDescription(appendImage[1].trim());
                                                link.setText(appendImage[2].trim());
                                                link.setFromBot(true);
                                                link.setAnimation(leftAnim);
                                                // The card is shown with the left slide-in animation
                                                // while a fixed introduction phrase is spoken.
                                                VaatActivity.textToSpeech.speak("આ વિષયમાં મારી પાસે આ માહિતી ઉપલબ્ધ છે.", link);
                                                isBusy = false;
                                                break;

                                            default:
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        // A failure at any stage only clears isBusy; nothing is
                                        // spoken or shown.
                                        isBusy = false;
                                    }
                                }));
                            }
                            // Returns for every parsed body, so the isBusy reset below runs only
                            // for an empty body or after a JSON error.
                            return;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty body shows and speaks the shared retry text.
                        reply = new ChatMessage();
                        reply.setFromBot(true);
                        reply.setText("મને સમજાયું નહિ શું તમે ફ રી બોલશો");
                        VaatActivity.textToSpeech.speak(reply.getText(), reply);
                    }
                    isBusy = false;
                }
            }));
        } catch (Exception e) {
            // Create an error message string
            isBusy = false;
            // Failures while building the message or request are only logged; nothing is spoken,
            // and the cleared flag keeps later timers quiet.
            String errorMessage = "OnResult Error:\t" + e.toString();
            // Log the error message
            Log.d(logTag, errorMessage);
        }

    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

}
