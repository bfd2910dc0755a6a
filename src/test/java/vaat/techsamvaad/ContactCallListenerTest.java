/*
 * Checks how the chat screen handles contact names that are spoken to the contact recognizer,
 * against a phone book that always returns the same three numbers. Each phrase goes in through
 * TestSupport.say. The test then reads the new chat rows and any activity the screen started.
 * Setup registers the provider before it builds the screen, then starts recognizer type 2.
 * ContactCallListener.actionMode is a static field that each test sets to choose calling or
 * messaging, so teardown puts it back to 0 before any other test runs.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static vaat.techsamvaad.TestSupport.chatTexts;
import static vaat.techsamvaad.TestSupport.say;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.speech.VoiceRecognizer;
import vaat.techsamvaad.voice.ContactCallListener;

/** Spoken names looked up in the contacts, then called or messaged (recognizer type 2). */
@RunWith(RobolectricTestRunner.class)
public class ContactCallListenerTest {

    /** The phone book: one row per number, as the contacts provider gives them. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so Robolectric will send queries to it.
            return true;
        }

        /**
         * The uri, projection, selection and sort order are all ignored, and every query gets all
         * three rows. Whatever narrowing the tests see, such as "ravi" giving two rows, is done by
         * the code that reads the cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            // Two rows start with "Ravi", so "ravi" matches more than one contact, while "meena"
            // and "Joshi" match only Meena Joshi.
            rows.addRow(new Object[]{"Ravi Patel", "9825012345"});
            rows.addRow(new Object[]{"Meena Joshi", "9000011111"});
            rows.addRow(new Object[]{"Ravi Shah", "9123456780"});
            return rows;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The fields are filled again for each test in listenForAName and released in close.
     */
    private ActivityController<VaatActivity> controller;
    private VaatActivity chatScreen;
    private RecyclerView chat;
    private VoiceRecognizer contactRecognizer;

    @Before
    public void listenForAName() {
        // Registered under the contacts authority before the screen is built, so the phone book is
        // in place for any lookup the screen makes.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        controller = Robolectric.buildActivity(VaatActivity.class).setup();
        chatScreen = controller.get();
        chat = (RecyclerView) chatScreen.findViewById(R.id.chat_list);
        contactRecognizer = new VoiceRecognizer(chatScreen);
        // Type 2 is the contact-name recognizer that every phrase in these tests goes to.
        contactRecognizer.startRecognition(2);
    }

    @After
    public void close() {
        // actionMode is static and would otherwise carry this test's mode into the next test.
        ContactCallListener.actionMode = 0;
        // The recognizer was made from the screen, so it is destroyed before the screen's
        // controller closes.
        contactRecognizer.destroy();
        controller.close();
    }

    /**
     * Gives the chat rows from index from onward. For example, after "ravi" adds four rows,
     * chatAfter(4) holds only the rows added by the next phrase.
     */
    private List<String> chatAfter(int from) {
        List<String> texts = chatTexts(chat);
        return texts.subList(from, texts.size());
    }

    @Test
    public void callModeListsMatchesAndCallsTheOnlyOneWhenAllowed() {
        // Mode 1 is call mode. With two matches for "ravi", both are listed and no call is
        // started.
        ContactCallListener.actionMode = 1;
        say("ravi");
        assertEquals(Arrays.asList("ravi", "સારુ", "Ravi Patel 9825012345", "Ravi Shah 9123456780"), chatAfter(0));
        assertNull(shadowOf(chatScreen).getNextStartedActivity());

        // One match, but CALL_PHONE has not been granted yet, so the screen lists the match
        // without calling it.
        say("meena");
        assertEquals(Arrays.asList("meena", "સારુ", "Meena Joshi 9000011111"), chatAfter(4));
        assertNull(shadowOf(chatScreen).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Rows 0 to 3 came from "ravi" and rows 4 to 6 from "meena", so this phrase's rows start
        // at index 7.
        say("meena joshi");
        assertEquals(Arrays.asList("meena joshi", "સારુ", "Meena Joshi 9000011111"), chatAfter(7));
        // With the permission granted and a single match, the screen dials that number directly.
        Intent call = shadowOf(chatScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:9000011111"), call.getData());
    }

    @Test
    public void smsModeOpensAMessageToTheMatchAndAnUnknownNameGetsTheSorryReply() {
        // Mode 2 is message mode. Capitalised "Joshi" still finds Meena Joshi, and an SMS compose
        // intent addressed to her number is started.
        ContactCallListener.actionMode = 2;
        say("Joshi");
        Intent sms = shadowOf(chatScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:9000011111"), sms.getData());

        // The three rows from "Joshi" are skipped. A name missing from the phone book gets the
        // sorry reply and starts nothing.
        say("kiran");
        assertEquals(Arrays.asList("kiran", "સારુ", "ક્ષમા કરશો! હું અસમર્થ છું."), chatAfter(3));
        assertNull(shadowOf(chatScreen).getNextStartedActivity());
    }
}
