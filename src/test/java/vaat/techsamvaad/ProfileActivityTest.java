/*
 * Opens the profile form against the backend server from TestSupport and checks what a submit
 * does. Valid input is posted, the returned profile lands in shared preferences and the chat
 * screen opens; invalid input shows field errors and sends nothing. Replies and image loading
 * arrive off the main thread, so results are polled with waitFor rather than read at once. Other
 * tests drive the form's own Gujarati keyboard through its action listener, the date dialog, and
 * two ways of picking a photo, each photo judged by the centre pixel of a generated red image.
 * Every test gets a new server and activity in open, and close tears both down.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vaat.techsamvaad.TestSupport.waitFor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;
import vaat.techsamvaad.activity.ProfileActivity;
import vaat.techsamvaad.activity.ProfileImageSelect;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.util.AppUtils;

/**
 * The profile form against the server stand-in, its Gujarati keyboard, date picker and photo
 * pickers. Photos are judged by their pixels, hence native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest {

    /**
     * Holds the picture files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer server;
    private ActivityController<ProfileActivity> controller;
    private ProfileActivity activity;

    @Before
    public void open() throws Exception {
        // A new server is started for each test and stopped in close.
        server = TestSupport.startServer();
        // Static, so it is cleared before each test; the photo tests check that it holds the
        // picked URI.
        AppUtils.photoPath = "";
        // Robolectric has no ANDROID_ID (null); a device always has one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // setup runs create through resume, so the form is on screen and ready for input.
        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.close();
        server.stop();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Validation and sending both start from the submit tap, so each call is one full submit
     * attempt.
     */
    private void fill(String name, String mobile, String date) {
        field(R.id.user_name).setText(name);
        field(R.id.mobile_no).setText(mobile);
        field(R.id.date).setText(date);
        activity.findViewById(R.id.btn_sumit).performClick();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void submitStoresTheServersProfileAndOpensTheChat() {
        fill("રામ", "9876543210", "5-3-2000");
        // The answer arrives on another thread; polling until the id is stored avoids reading the
        // preferences too early.
        waitFor(() -> prefs().contains("id"));
        // The server answers with id "1"; the other values echo what was typed.
        assertEquals("1", prefs().getString("id", null));
        assertEquals("રામ", prefs().getString("name", null));
        assertEquals("5-3-2000", prefs().getString("dob", null));
        assertEquals("9876543210", prefs().getString("number", null));
        assertEquals(VaatActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachInvalidFieldShowsItsErrorAndNothingIsSent() {
        // First an empty name, then a nine-digit number where ten are needed, then an empty date;
        // every fill replaces all three fields, so only one is wrong at a time.
        fill("", "9876543210", "5-3-2000");
        assertEquals(activity.getString(R.string.name_error), field(R.id.user_name).getError());
        fill("રામ", "987654321", "5-3-2000");
        assertEquals(activity.getString(R.string.mobile_error), field(R.id.mobile_no).getError());
        fill("રામ", "9876543210", "");
        assertEquals(activity.getString(R.string.date_error), field(R.id.date).getError());
        // Gives a request that was wrongly sent time to be answered.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        // No request reached the server, nothing was stored and no screen was opened.
        assertNull(server.lastRequest("/profile"));
        assertTrue(prefs().getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverRefusalShowsItsMessage() {
        // An empty device id is still sent; the server answers success 0 with a message.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        fill("રામ", "9876543210", "5-3-2000");
        // The toast is shown only after the reply, so the test waits for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ડિવાઇસ દાખલ કરો", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());
        // A refusal keeps the user on the form.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gujaratiKeyboardTypesSwitchesAndHides() {
        EditText name = field(R.id.user_name);
        KeyboardView keyboardView = (KeyboardView) activity.findViewById(R.id.keyboardView);
        // Tapping the field brings up the in-app keyboard.
        name.performClick();
        assertEquals(View.VISIBLE, keyboardView.getVisibility());
        // The listener getter is protected on KeyboardView, hence the reflective call.
        KeyboardView.OnKeyboardActionListener keys =
                ReflectionHelpers.callInstanceMethod(keyboardView, "getOnKeyboardActionListener");
        name.setText("કમ");
        // The cursor sits after the first letter; onText inserts there and moves the cursor past
        // the insert, to position 2.
        name.setSelection(1);
        keys.onText("અ");
        assertEquals("કઅમ", name.getText().toString());
        assertEquals(2, name.getSelectionEnd());
        name.requestFocus();
        // Key code 67 removes the character before the cursor, the one just inserted.
        keys.onKey(67, new int[]{67});
        assertEquals("કમ", name.getText().toString());
        // a key of several characters keeps them together
        name.setText("");
        // Multi-character keys and marks are inserted whole and in order, so they join into one
        // word.
        for (String key : new String[]{"ક્ષ", "મ", "ા"}) keys.onText(key);
        assertEquals("ક્ષમા", name.getText().toString());

        // The first key's label shows which layout is up.
        String firstLabel = label(keyboardView);
        // Code -108 switches to the layout whose first key is "વ"; code -109 switches back.
        keys.onKey(-108, new int[]{-108});
        assertEquals("વ", label(keyboardView));
        keys.onKey(-109, new int[]{-109});
        assertEquals(firstLabel, label(keyboardView));
        assertEquals("અ", firstLabel);

        // Code 10 closes the keyboard.
        keys.onKey(10, new int[]{10});
        assertEquals(View.GONE, keyboardView.getVisibility());

        name.performClick();
        // While the keyboard is up, back only hides it; a second back closes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, keyboardView.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static String label(KeyboardView keyboardView) {
        // The layouts differ in their first key, so its label names the one in use.
        Keyboard.Key first = keyboardView.getKeyboard().getKeys().get(0);
        return first.label.toString();
    }

    @Test
    public void datePickerFillsTheDateUpToFifteenYearsAgo() {
        field(R.id.date).performClick();
        // The click opens the dialog at once, so it is the latest one.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(dialog.getDatePicker().getMaxDate());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) - 15, max.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.DAY_OF_YEAR), max.get(Calendar.DAY_OF_YEAR));
        // Months count from 0 here, so 2 is March; the field shows day-month-year without padding,
        // giving "5-3-2000".
        dialog.updateDate(2000, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the button queued run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5-3-2000", field(R.id.date).getText().toString());
    }

    private Uri redPicture() throws Exception {
        // A 40 by 40 plain red bitmap, so any loaded copy of it has red at its centre.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as PNG, which is lossless, so it decodes back to the same red pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void waitForRed(ImageView view) {
        // Images load asynchronously; the check repeats until the view holds the red bitmap.
        waitFor(() -> centre(view.getDrawable()) == Color.RED);
    }

    private static int centre(Drawable drawable) {
        // Empty or placeholder drawables count as 0, which never equals red, so the wait goes on.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // For the 40-pixel picture this reads pixel (20, 20).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Taps the screen's photo button and answers its gallery chooser with photo. */
    private static void pickPhoto(Activity screen, Uri photo) {
        screen.findViewById(R.id.select_photo).performClick();
        // The chooser intent is what routes the result back to the screen that asked for it.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void pickedPhotoIsShown() throws Exception {
        Uri photo = redPicture();
        // The picker reads the file only with storage permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        pickPhoto(activity, photo);
        // The picked URI is kept as a string in AppUtils.photoPath.
        assertEquals(photo.toString(), AppUtils.photoPath);
        waitForRed((ImageView) activity.findViewById(R.id.profile_image));
    }

    @Test
    public void profileImageSelectsPickIsShownOnReturnAndSavedWithTheProfile() throws Exception {
        Uri photo = redPicture();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Tapping the profile image opens ProfileImageSelect; the intent for it is reused below.
        activity.findViewById(R.id.profile_image).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        try (ActivityController<ProfileImageSelect> first =
                     Robolectric.buildActivity(ProfileImageSelect.class, open).setup()) {
            pickPhoto(first.get(), photo);
            waitForRed((ImageView) first.get().findViewById(R.id.profile_image));
        }
        // A second instance built from the same intent shows the red photo without a new pick, so
        // the choice outlives the screen that made it.
        try (ActivityController<ProfileImageSelect> next =
                     Robolectric.buildActivity(ProfileImageSelect.class, open).setup()) {
            waitForRed((ImageView) next.get().findViewById(R.id.profile_image));
        }
        // Bringing the form back to the front makes it show the chosen photo too.
        controller.pause().stop().restart().start().resume();
        waitForRed((ImageView) activity.findViewById(R.id.profile_image));
        fill("રામ", "9876543210", "5-3-2000");
        waitFor(() -> prefs().contains("id"));
        // The submit stores the picked URI as the profile's photo.
        assertEquals(photo.toString(), prefs().getString("photo", null));
    }
}
