/*
 * Covers three screens, each built in its own test. The settings switch for text-to-speech is
 * stored in shared preferences. The nearby-places list searches a places server by each
 * comma-separated name, lists every place once and marks a tapped place on the map. The web page
 * screen loads a link from its intent and keeps navigation inside its WebView. The places tests
 * point the app at a server, either the backend from TestSupport or a small local HttpServer, and
 * wait for the list adapter to appear before reading it.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubserver.BackendServer;
import vaat.techsamvaad.activity.ListOfSearch;
import vaat.techsamvaad.activity.SettingActivity;
import vaat.techsamvaad.activity.WebViewActivity;
import vaat.techsamvaad.util.AppUtils;

/** The settings, nearby-places and web page screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void ttsSwitchShowsAndStoresTheSetting() {
        // The same preferences file the screen writes to.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        try (ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup()) {
            Switch tts = (Switch) first.get().findViewById(R.id.is_tts_on_off);
            // With nothing stored, the switch starts on.
            assertTrue(tts.isChecked());
            tts.performClick();
            // One tap turns it off and stores false.
            assertFalse(prefs.getBoolean("isTTS", true));
        }
        // A new instance reads the stored value, so the switch must now start off; the default
        // false in the read below means true can only come from the tap.
        try (ActivityController<SettingActivity> again = Robolectric.buildActivity(SettingActivity.class).setup()) {
            Switch tts = (Switch) again.get().findViewById(R.id.is_tts_on_off);
            assertFalse(tts.isChecked());
            tts.performClick();
            assertTrue(prefs.getBoolean("isTTS", false));
        }
    }

    /** Opens the nearby-places screen for the comma-separated names, at a point in Ahmedabad. */
    private static ActivityController<ListOfSearch> openPlaces(String names) {
        // The extras carry the names to search and the user's position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListOfSearch.class)
                .putExtra("strResult_text", names)
                .putExtra("my_longitude", 72.57)
                .putExtra("my_latitude", 23.02);
        return Robolectric.buildActivity(ListOfSearch.class, intent).setup();
    }

    @Test
    public void nearbyPlacesAreListedOnceAndATapMarksThePlace() throws Exception {
        // The backend serves the places searches for this test.
        BackendServer server = TestSupport.startServer();
        // "sabarmati" finds a hospital already found by "hospital".
        try (ActivityController<ListOfSearch> controller = openPlaces("hospital,cafe,sabarmati")) {
            ListOfSearch activity = controller.get();
            // The adapter is set only once results arrive off the main thread.
            TestSupport.waitFor(() -> activity.adapter != null);
            ListView list = (ListView) activity.findViewById(R.id.list_item_of_search);
            List<String> rows = new ArrayList<>();
            int lawGarden = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                String name = ((TextView) row.findViewById(R.id.place_name)).getText().toString();
                rows.add(name + " / " + ((TextView) row.findViewById(R.id.place_address)).getText());
                // Its position is kept for the tap below.
                if (name.equals("Law Garden Cafe")) lawGarden = i;
            }
            // Sorted so the check does not depend on the order the rows were added in.
            rows.sort(null);
            assertEquals(Arrays.asList(
                    "City Care Hospital / Navrangpura, Ahmedabad",
                    "Law Garden Cafe / Law Garden, Ahmedabad",
                    "Riverfront Cafe / Riverfront, Ahmedabad",
                    "Sabarmati Hospital / Ashram Road, Ahmedabad"), rows);

            GoogleMap[] map = new GoogleMap[1];
            ((SupportMapFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fgmt_Google_Map_list)).getMapAsync(m -> map[0] = m);
            // Before any tap the map holds one marker.
            assertEquals(1, map[0].markers.size());
            // A tap adds a marker at the place and moves the camera there.
            list.performItemClick(list.getAdapter().getView(lawGarden, null, list), lawGarden, lawGarden);
            MarkerOptions marker = map[0].markers.get(1);
            assertEquals("Law Garden Cafe", marker.getTitle());
            // The coordinates come from the place's result, 23.028 and 72.558, not from the user's
            // position, 23.02 and 72.57.
            assertEquals(23.028, marker.getPosition().latitude, 1e-9);
            assertEquals(72.558, marker.getPosition().longitude, 1e-9);
            assertEquals(23.028, map[0].cameraTarget.latitude, 1e-9);
            assertEquals(72.558, map[0].cameraTarget.longitude, 1e-9);
        } finally {
            server.stop();
        }
    }

    @Test
    public void placesAreListedWhenOneNamesSearchFails() throws Exception {
        // a places server that finds one cafe and fails the hospital search
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/places", exchange -> {
            // Only a request whose query ends in name=cafe succeeds; any other gets status 500
            // with an empty JSON object.
            boolean cafe = exchange.getRequestURI().getQuery().endsWith("name=cafe");
            byte[] body = (cafe ? "{\"results\":[{\"name\":\"Law Garden Cafe\",\"vicinity\":\"Law Garden\","
                    + "\"geometry\":{\"location\":{\"lat\":23.028,\"lng\":72.558}},\"reference\":\"c1\"}]}" : "{}").getBytes();
            exchange.sendResponseHeaders(cafe ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The app reads its server address from this property, so the places requests come here.
        System.setProperty(AppUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try (ActivityController<ListOfSearch> controller = openPlaces("hospital,cafe")) {
            ListOfSearch activity = controller.get();
            TestSupport.waitFor(() -> activity.adapter != null);
            // The failed hospital search still leaves the cafe listed on its own.
            assertEquals(1, activity.adapter.getCount());
        } finally {
            // Stops at once, with no delay.
            server.stop(0);
        }
    }

    @Test
    public void webPageLoadsTheLinkKeepsLinksInsideAndGoesBackFirst() {
        // The title and link extras set the bar title and the first page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "સમાચાર")
                .putExtra("link", "https://news.example/today");
        try (ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup()) {
            WebViewActivity activity = controller.get();
            WebView web = (WebView) activity.findViewById(R.id.webview);
            ShadowWebView shadow = shadowOf(web);
            assertEquals("https://news.example/today", shadow.getLastLoadedUrl());
            assertEquals("સમાચાર", activity.getSupportActionBar().getTitle().toString());

            // Returning true means the WebView itself loads the link instead of handing it outside
            // the app.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/story"));
            assertEquals("https://other.example/story", shadow.getLastLoadedUrl());

            // Back goes back in the page history when there is one, and closes the screen only
            // when there is none.
            shadow.setCanGoBack(true);
            activity.onBackPressed();
            assertEquals(1, shadow.getGoBackInvocations());
            assertFalse(activity.isFinishing());
            shadow.setCanGoBack(false);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }

        // Without extras the screen loads its default news page and shows the app name.
        try (ActivityController<WebViewActivity> plain = Robolectric.buildActivity(WebViewActivity.class).setup()) {
            WebViewActivity activity = plain.get();
            assertEquals("https://www.gujaratsamachar.com/",
                    shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
            assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        }
    }
}
