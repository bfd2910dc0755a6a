/*
 * Drives the chat screen's voice commands from start to finish. Each test opens VaatActivity
 * against a fresh BackendServer, taps the mic, feeds a recognized phrase and waits for the loading
 * view to hide before checking the result. Results are read through Robolectric shadows: Wi-Fi,
 * Bluetooth and torch state, the next started activity, the last permission request, the chat list
 * and the speech engine's text. Location commands need one more step after asking: a simulated GPS
 * fix, which the answer waits for.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vaat.techsamvaad.TestSupport.chatTexts;
import static vaat.techsamvaad.TestSupport.engineSpeaks;
import static vaat.techsamvaad.TestSupport.say;
import static vaat.techsamvaad.TestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import stubserver.BackendServer;
import vaat.techsamvaad.activity.CameraActivity;
import vaat.techsamvaad.activity.ImagesActivity;
import vaat.techsamvaad.activity.ListOfSearch;
import vaat.techsamvaad.activity.MusicScreen;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.activity.VideoActivity;
import vaat.techsamvaad.activity.WebViewActivity;
import vaat.techsamvaad.receiver.NetworkStateReceiver;

/** Type 1 answers of the server stand-in, run by the chat screen's voice command listener. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    /**
     * Shared by every shadow call below, so permissions, package features and system services set
     * here are the ones the activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<VaatActivity> controller;
    private VaatActivity chatScreen;
    private RecyclerView chat;

    /**
     * Runs before each test: the server starts first so AppUtils' address setting already points
     * at it when the activity is built.
     */
    @Before
    public void openChat() throws Exception {
        server = TestSupport.startServer();
        // Static flag; it is set again before each test so the mic tap takes the online path
        // regardless of earlier tests.
        NetworkStateReceiver.isConnected = true;
        controller = Robolectric.buildActivity(VaatActivity.class).setup();
        chatScreen = controller.get();
        chat = (RecyclerView) chatScreen.findViewById(R.id.chat_list);
    }

    @After
    public void close() {
        // The activity is closed before the server stops, and both happen after each test, even a
        // failed one.
        controller.close();
        server.stop();
    }

    /** Taps the mic, says the phrase and waits until the server's answer has been handled. */
    private void ask(String phrase) {
        // Looked up before the tap so the wait below tests the same view that the request shows
        // and hides.
        View loading = chatScreen.findViewById(R.id.loading);
        // Each tap creates the recognizer that say() then reaches as the latest one, so every
        // question needs its own tap.
        VaatActivity.imagesView.performClick();
        say(phrase);
        // The loading view going GONE marks the server's answer as handled; after that, effects
        // and chat rows can be checked without further waiting.
        waitFor(() -> loading.getVisibility() == View.GONE);
    }

    /**
     * Binds every chat row and keeps the last, which is the newest reply because rows are appended
     * in order.
     */
    private String lastChatText() {
        List<String> texts = chatTexts(chat);
        return texts.get(texts.size() - 1);
    }

    /**
     * Takes the next started intent off the shadow's queue, so a second call returns the following
     * one, or null when nothing more was started.
     */
    private Intent started() {
        return shadowOf(chatScreen).getNextStartedActivity();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Grants location, turns GPS on and asks; the returned manager takes the fix. */
    private LocationManager askWithLocation(String phrase) {
        // Location is granted and GPS enabled before asking, so the command takes the fix-waiting
        // path rather than the permission request checked in
        // refusedPermissionsAreAskedForWithTheirCodes.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) chatScreen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ask(phrase);
        return locations;
    }

    /**
     * A GPS fix stamped with the current time, so the listener gets a fresh location at the given
     * coordinates.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void wifiBluetoothAndTorchTurnOnAndOffOrSayTheyAlreadyAre() {
        WifiManager wifi = (WifiManager) chatScreen.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is already on, so the turn-on phrase takes the already-on branch: nothing changes
        // and the reply is spoken and shown.
        wifi.setWifiEnabled(true);
        ask("વાઇફાઇ ચાલુ કરો");
        // The engine gets the reply in Devanagari while the chat shows the same words in Gujarati
        // script.
        assertEquals("आ सेवा पहेलेथी शरू छे", engineSpeaks());
        assertEquals("આ સેવા પહેલેથી શરૂ છે", lastChatText());
        ask("વાઇફાઇ બંધ કરો");
        assertFalse(wifi.isWifiEnabled());
        // Latin "wifi", a comma and "!" still match the Wi-Fi command, because the query is
        // cleaned before it is sent.
        ask("wifi, ચાલુ કરો!");
        assertTrue(wifi.isWifiEnabled());

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned off first so the off phrase hits the already-off reply; on and off
        // are then checked against the adapter's real state.
        shadowOf(bluetooth).setEnabled(false);
        ask("બ્લૂટૂથ બંધ કરો");
        assertEquals("आ सेवा पहेलाथी ज बंध छे", engineSpeaks());
        assertEquals("આ સેવા પહેલાથી જ બંધ છે", lastChatText());
        ask("બ્લૂટૂથ ચાલુ કરો");
        assertTrue(bluetooth.isEnabled());
        ask("બ્લૂટૂથ બંધ કરો");
        assertFalse(bluetooth.isEnabled());

        grant(Manifest.permission.CAMERA);
        // The flash feature, the granted camera permission and the registered camera "0" are all
        // set up here, so the torch mode can be switched and read back for that camera id.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ask("ટોર્ચ ચાલુ કરો");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        ask("ટોર્ચ બંધ કરો");
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void openStartsAnInstalledAppAndSaysWhenItIsMissing() {
        // A MAIN/LAUNCHER filter is registered for the activity so the package manager can resolve
        // a launch intent for the package.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, launcher);

        ask("વોટ્સએપ ખોલો");
        Intent open = started();
        assertEquals(whatsapp, open.getComponent());
        // The launch must carry FLAG_ACTIVITY_NEW_TASK; the test checks that bit in the flags.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No package is registered for this app, so nothing is started and the missing-app reply
        // is spoken and shown instead.
        ask("યુટ્યુબ ખોલો");
        assertNull(started());
        assertEquals("आ एप्लिकेशन तमारा मोबाइलमां उपलब्ध नथी", engineSpeaks());
        assertEquals("આ એપ્લિકેશન તમારા મોબાઇલમાં ઉપલબ્ધ નથી", lastChatText());
    }

    @Test
    public void callMessageSmsAndYouTubeSearchHandOverToOtherApps() {
        grant(Manifest.permission.CALL_PHONE);
        ask("ફોન કરો");
        // Even with CALL_PHONE granted, the call command opens the dialer (ACTION_DIAL) and does
        // not place a call.
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        ask("મેસેજ મોકલો");
        // The message command wraps a plain-text ACTION_SEND in a chooser; the inner intent is
        // read from EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("आमांथी पसंद करो", engineSpeaks());

        ask("એસએમએસ મોકલો");
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:"), sms.getData());

        ask("યુટ્યુબ પર ગીતો શોધો");
        Intent search = started();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
        // The full spoken phrase is passed as the "query" extra, and the intent is limited to the
        // YouTube package.
        assertEquals("યુટ્યુબ પર ગીતો શોધો", search.getStringExtra("query"));

        // without the YouTube app the search says the app is missing
        shadowOf(app).checkActivities(true);
        // With activity checks on and no YouTube activity registered, the search intent cannot be
        // resolved, so the same phrase now ends in the missing-app reply.
        ask("યુટ્યુબ પર ગીતો શોધો");
        assertEquals("आ एप्लिकेशन तमारा मोबाइलमां उपलब्ध नथी", engineSpeaks());
        assertEquals("આ એપ્લિકેશન તમારા મોબાઇલમાં ઉપલબ્ધ નથી", lastChatText());
    }

    @Test
    public void exitAppClosesTheChat() {
        ask("એપ બંધ કરો");
        // The exit command finishes the chat activity, which isFinishing reports before it is
        // destroyed.
        assertTrue(chatScreen.isFinishing());
    }

    @Test
    public void timeAndDateAreShownAndSpoken() {
        ask("કેટલા વાગ્યા");
        String spoken = engineSpeaks();
        String shown = lastChatText();
        // The shown time must have two digits each for hours, minutes and seconds; the text is
        // also the failure message.
        assertTrue(shown, shown.matches("અત્યારે \\d\\d:\\d\\d:\\d\\d વાગ્યા છે\\."));
        // Word 1 of the shown sentence is the clock string, so splitting it on ":" gives hours at
        // index 0 and minutes at index 1; the spoken text uses only those two.
        String[] clock = shown.split(" ")[1].split(":");
        assertEquals("अत्यारे " + clock[0] + " वागी ने " + clock[1] + " मिनट थइ छे.", spoken);

        ask("આજની તારીખ");
        // Today's date is formatted the same way the chat shows it, day, full month name, year;
        // index 1 (month) and index 0 (day) fill the spoken sentence.
        String[] today = new SimpleDateFormat("dd MMMM yyyy").format(new Date()).split(" ");
        assertEquals("आजे " + today[1] + " महिनानी " + today[0] + " तारीख छे.", engineSpeaks());
        assertEquals("આજની તારીખ " + String.join(" ", today) + " છે.", lastChatText());
    }

    @Test
    public void refusedPermissionsAreAskedForWithTheirCodes() {
        // Each row holds a phrase, the permission it needs and the request code expected; none are
        // granted in this test, so each command must request its permission.
        String[][] cases = {
                {"નજીકની હોસ્પિટલ", Manifest.permission.ACCESS_FINE_LOCATION, "203"},
                {"સેલ્ફી લો", Manifest.permission.CAMERA, "204"},
                {"ફોન કરો", Manifest.permission.CALL_PHONE, "205"},
                {"ફોટા", Manifest.permission.READ_EXTERNAL_STORAGE, "206"}};
        for (String[] c : cases) {
            ask(c[0]);
            ShadowActivity.PermissionsRequest asked = shadowOf(chatScreen).getLastRequestedPermission();
            // The phrase is the failure message, so a mismatch names the command.
            assertEquals(c[0], Integer.parseInt(c[2]), asked.requestCode);
            assertEquals(c[1], asked.requestedPermissions[0]);
        }
    }

    @Test
    public void photoVideoSongAndLinkCommandsOpenTheirScreens() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage granted, the photo phrase opens ImagesActivity with "today" in the
        // listImageByCommand extra.
        ask("આજના ફોટા");
        Intent photos = started();
        assertEquals(ImagesActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("today", photos.getStringExtra("listImageByCommand"));

        ask("બધા વીડિયો બતાવો");
        Intent videos = started();
        assertEquals(VideoActivity.class.getName(), videos.getComponent().getClassName());
        // The video screen reads the same listImageByCommand key, here with "all".
        assertEquals("all", videos.getStringExtra("listImageByCommand"));

        ask("ગીતો વગાડો");
        assertEquals(MusicScreen.class.getName(), started().getComponent().getClassName());

        ask("સમાચાર બતાવો");
        Intent news = started();
        assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("news", news.getStringExtra("title"));
        // Title and link come from the server's answer and go to WebViewActivity as extras.
        assertEquals("http://127.0.0.1/news", news.getStringExtra("link"));
    }

    @Test
    public void selfieOpensTheCameraOnlyWithAFrontCamera() {
        grant(Manifest.permission.CAMERA);
        // The camera permission is granted but the front-camera feature is off, so the selfie
        // command starts nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        ask("સેલ્ફી લો");
        assertNull(started());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        ask("સેલ્ફી લો");
        assertEquals(CameraActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void nearbyPlacesOpenTheListAtTheCurrentFix() {
        LocationManager locations = askWithLocation("નજીકનું એટીએમ");
        // The list opens only after a fix arrives; its coordinates must reach ListOfSearch
        // unchanged.
        shadowOf(locations).simulateLocation(fix(23.0301, 72.5801));
        // Peeking leaves the intent on the queue, so started() below still returns it.
        waitFor(() -> shadowOf(chatScreen).peekNextStartedActivity() != null);
        Intent list = started();
        assertEquals(ListOfSearch.class.getName(), list.getComponent().getClassName());
        assertEquals("atm", list.getStringExtra("strResult_text"));
        assertEquals(23.0301, list.getDoubleExtra("my_latitude", 0), 1e-9);
        assertEquals(72.5801, list.getDoubleExtra("my_longitude", 0), 1e-9);
    }

    /** The app builds its own Geocoder, so the test answers for every Geocoder. */
    @Implements(Geocoder.class)
    public static class KnownPlace {
        /**
         * Static and shared by every test run with this shadow; the test clears it before filling
         * it.
         */
        static final List<Address> FOUND = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return FOUND;
        }
    }

    @Test
    @Config(shadows = KnownPlace.class)
    public void myAddressIsShownAndAnnounced() {
        Address address = new Address(new Locale("gu", "IN"));
        address.setAddressLine(0, "Ashram Road, Ahmedabad, Gujarat 380009");
        KnownPlace.FOUND.clear();
        KnownPlace.FOUND.add(address);

        LocationManager locations = askWithLocation("હું ક્યાં છું");
        shadowOf(locations).simulateLocation(fix(23.03, 72.58));
        // The reply is handed to the engine only after the fix is handled, so the test waits for
        // an engine before playing it.
        waitFor(() -> VaatActivity.textToSpeech.getTts() != null);
        assertEquals("तमे अहिंया छो", engineSpeaks());
        // The address line is shown in the chat unchanged, while the engine speaks a fixed
        // sentence.
        assertEquals("Ashram Road, Ahmedabad, Gujarat 380009", lastChatText());
    }

    @Test
    public void weatherTodayAndTomorrowInCelsiusForTheNearestCity() {
        LocationManager locations = askWithLocation("આજનું હવામાન કેવું છે");
        shadowOf(locations).simulateLocation(fix(21.18, 72.82)); // Surat: 84 °F now, 87/76 °F tomorrow
        waitFor(() -> VaatActivity.textToSpeech.getTts() != null);
        // The expected Celsius value is a whole number: (84 − 32) × 5 / 9 ≈ 28.9, and the test
        // expects 28.
        assertEquals("आजनु तापमान । 28 डिग्री सेल्सियस", engineSpeaks());
        String today = lastChatText();
        assertTrue(today, today.contains("તાપમાન: 28 °સે") && today.contains("Humid"));

        // Counted first because the chat already holds today's rows; the second question adds two
        // rows, the question and its reply.
        int before = VaatActivity.chatAdapter.getItemCount();
        ask("કાલનું હવામાન");
        waitFor(() -> VaatActivity.chatAdapter.getItemCount() == before + 2);
        // Tomorrow's 87 °F and 76 °F give about 30.6 and 24.4 °C, which the test expects as 30 and
        // 24.
        assertEquals("कालनुं हवामान । महत्तम 30 डिग्री सेल्सियस अने लघुत्तम24 डिग्री सेल्सियस रहेशे",
                engineSpeaks());
        String tomorrow = lastChatText();
        assertTrue(tomorrow, tomorrow.contains("મહત્તમ: 30 °સે") && tomorrow.contains("લઘુત્તમ: 24 °સે")
                && tomorrow.contains("Showers"));
    }
}
