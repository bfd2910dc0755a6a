/*
 * Tests how a spoken question travels from the chat screen to BackendServer and back: what is
 * sent, how each kind of answer is shown, spoken or acted on, and what happens when the server is
 * slow or down. Setup starts the server, marks the device as online, builds VaatActivity and taps
 * the mic once, so each test's first say() reaches a recognizer. Most tests use sayAndHear, which
 * waits for the reply to reach the speech engine and the chat to hold two rows.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vaat.techsamvaad.TestSupport.chatTexts;
import static vaat.techsamvaad.TestSupport.engineSpeaks;
import static vaat.techsamvaad.TestSupport.say;
import static vaat.techsamvaad.TestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.activity.WebViewActivity;
import vaat.techsamvaad.receiver.NetworkStateReceiver;
import vaat.techsamvaad.util.AppUtils;

/**
 * Spoken queries on the chat screen: the mic tap listens online, the query goes to the server
 * stand-in and each kind of answer reaches the chat (and the speech engine).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceQueryTest {

    /**
     * The two replies the greeting can get; the tests accept either.
     */
    private static final List<String> GREETINGS = Arrays.asList("મજામાં", "સરસ, તમે કેમ છો?");
    /**
     * Spoken for both suggestion answers while the chat lists the suggestions.
     */
    private static final String TRY_THESE = "तमे आमांथी प्रयास करी शको छो";

    private BackendServer server;
    private ActivityController<VaatActivity> controller;
    private RecyclerView chat;

    @Before
    public void openChatAndTapMic() throws Exception {
        server = TestSupport.startServer();
        NetworkStateReceiver.isConnected = true;
        controller = Robolectric.buildActivity(VaatActivity.class).setup();
        chat = (RecyclerView) controller.get().findViewById(R.id.chat_list);
        VaatActivity.imagesView.performClick();
    }

    @After
    public void close() {
        controller.close();
        server.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Says the text, waits until the app hands a reply to the speech engine, plays it, returns it. */
    private String sayAndHear(String text) {
        say(text);
        waitFor(() -> VaatActivity.textToSpeech.getTts() != null);
        String heard = engineSpeaks();
        // Two rows: the user's question and the reply, which joins the chat once speech starts.
        waitFor(() -> chatTexts(chat).size() == 2);
        return heard;
    }

    @Test
    public void spokenQueryIsSentCleanedWithTheUserIdAndItsCommandRuns() {
        // The stored user id "7" must be sent as the "id" field of the query.
        app().getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("id", "7").commit();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertFalse(wifi.isWifiEnabled());

        say("WiFi, ચાલુ કરો!");
        // The command runs once the answer is handled, so the test waits on the Wi-Fi state
        // itself.
        waitFor(wifi::isWifiEnabled);

        // The chat shows the cleaned question ("WiFi, ચાલુ કરો!" becomes lower case with the comma
        // and "!" removed) and, for a command that just runs, no reply row.
        assertEquals(Arrays.asList("wifi ચાલુ કરો"), chatTexts(chat));
        Map<String, String> sent = server.lastRequest("/query");
        assertEquals("getResult", sent.get("action"));
        assertEquals("wifi ચાલુ કરો", sent.get("request"));
        assertEquals("7", sent.get("id"));
    }

    @Test
    public void severalMatchingCommandsGiveTwoOfTheirSuggestions() {
        assertEquals(TRY_THESE, sayAndHear("ચાલુ કરો"));

        // The reply is a heading line and two suggestions, split on "\n".
        String[] lines = chatTexts(chat).get(1).split("\n");
        assertEquals(3, lines.length);
        assertEquals("જેમ કે:-", lines[0]);
        List<String> all = Arrays.asList("વાઇફાઇ ચાલુ કરો", "બ્લૂટૂથ ચાલુ કરો", "ટોર્ચ ચાલુ કરો");
        assertTrue(lines[1], all.contains(lines[1]));
        assertTrue(lines[2], all.contains(lines[2]));
        // Two distinct picks out of the three matching commands.
        assertNotEquals(lines[1], lines[2]);
    }

    @Test
    public void directAnswerIsSpokenAndJoinsTheChatWhenSpeechStarts() {
        say("કેમ છો?");
        waitFor(() -> VaatActivity.textToSpeech.getTts() != null);
        assertEquals(Arrays.asList("કેમ છો"), chatTexts(chat));

        // The reply joins the chat only when speech starts, which happens when the engine is
        // played here.
        String heard = engineSpeaks();
        waitFor(() -> chatTexts(chat).size() == 2);

        String shown = chatTexts(chat).get(1);
        assertTrue(shown, GREETINGS.contains(shown));
        // the engine reads the same reply in Devanagari
        assertEquals(Arrays.asList("मजामां", "सरस, तमे केम छो?").get(GREETINGS.indexOf(shown)), heard);
    }

    @Test
    public void withSpeechOffNothingIsHeardButTheReplyIsShown() {
        app().getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isTTS", false).commit();

        // With the isTTS preference false, the expected empty text means nothing was given to the
        // engine, yet the reply still reaches the chat.
        assertEquals("", sayAndHear("કેમ છો"));

        String shown = chatTexts(chat).get(1);
        assertTrue(shown, GREETINGS.contains(shown));
    }

    @Test
    public void suggestionAnswerListsEverySuggestion() {
        assertEquals(TRY_THESE, sayAndHear("મદદ"));

        // Every suggestion is listed; trim drops whitespace around the text.
        assertEquals("જેમ કે:-\nવાઇફાઇ ચાલુ કરો\nઆજનું હવામાન\nનજીકની હોસ્પિટલ\nસેલ્ફી લો",
                chatTexts(chat).get(1).trim());
    }

    @Test
    public void unknownQuestionIsLookedUpAndShownAsALinkCardThatOpensTheLink() {
        assertEquals("आ विषयमां मारी पासे आ माहिती उपलब्ध छे.", sayAndHear("ગાંધીજી કોણ છે"));

        RecyclerView.Adapter adapter = VaatActivity.chatAdapter;
        // Row 1 is built with its own view type, so it binds as a link card with title,
        // description, text and image.
        RecyclerView.ViewHolder card = adapter.createViewHolder(chat, adapter.getItemViewType(1));
        adapter.bindViewHolder(card, 1);
        View view = card.itemView;
        assertEquals("મહાત્મા ગાંધી .", ((TextView) view.findViewById(R.id.link_title)).getText().toString());
        assertEquals("ભારતીય વકીલ અને નેતા .", ((TextView) view.findViewById(R.id.link_description)).getText().toString());
        assertEquals("મહાત્મા ગાંધી was an ભારતીય વકીલ અને the નેતા of the સ્વતંત્રતા ચળવળ of ભારત.",
                ((TextView) view.findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.link_image).getVisibility());

        // Tapping the bubble opens the card's link in WebViewActivity; building that activity with
        // the intent shows the URL it loads.
        view.findViewById(R.id.bubble).performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        try (ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, open).setup()) {
            WebView web = (WebView) page.get().findViewById(R.id.webview);
            assertEquals("http://127.0.0.1/wiki/Mahatma_Gandhi", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void unknownQuestionWithNothingFoundGoesToAWebSearch() {
        say("સુરત ક્યાં છે");
        // No direct answer arrives in the chat; the screen starts a web search instead, so the
        // test waits for a started activity.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);

        Intent search = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query extra is compared after trimming surrounding spaces.
        assertEquals("સુરત", search.getStringExtra("query").trim());
    }

    @Test
    public void slowAnswerNoticeComesFifteenSecondsAfterItsOwnQuestion() throws Exception {
        sayAndHear("કેમ છો");
        // ten seconds later a second question goes to a server that takes the call but never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts the connection but never replies, so the second request stays
            // open.
            System.setProperty(AppUtils.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Ten seconds pass after the first answer before the second question is asked.
            looper.idleFor(Duration.ofSeconds(10));
            VaatActivity.imagesView.performClick();
            say("કેમ છો");
            looper.idleFor(Duration.ofSeconds(5));
            // Five seconds after the second question, fifteen after the first, no dialog exists,
            // so the timer does not run from the first question.
            assertNull(ShadowDialog.getLatestDialog());
            // Fifteen seconds after the second question, the slow-internet dialog shows.
            looper.idleFor(Duration.ofSeconds(10));
            TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text);
            assertEquals(app().getString(R.string.slow_internet), notice.getText().toString());
        }
    }

    @Test
    public void failedRequestGivesTheFallbackReply() {
        // Requests now fail, which leads to the fallback reply.
        server.stop();

        // An empty spoken text means the fallback reply is shown but nothing is given to the
        // engine.
        assertEquals("", sayAndHear("કેમ છો"));

        assertEquals("મને સમજાયું નહિ શું તમે ફ રી બોલશો", chatTexts(chat).get(1));
        // The loading view is hidden after the failure too.
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading).getVisibility());
    }
}
