/*
 * Drives the music screen and its playback service together under Robolectric, with a small
 * content provider registered as the media store to supply the song list. Each test starts from
 * openScreen, which fills the provider and gives every track a duration. It then builds the
 * service and hands the service's binder to bindService, so the screen binds to that same
 * instance, and finally sets up the activity. Checks read three places: the service's isPlaying,
 * the screen's views, and the notification posted with id 9, whose big view is inflated to read
 * the song name and tap its buttons. Playback and notification updates are queued on the main
 * looper, so most actions are followed by idle().
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vaat.techsamvaad.TestSupport.say;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import vaat.techsamvaad.activity.MusicScreen;
import vaat.techsamvaad.service.MusicService;

@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {

    /**
     * Title and artist pairs; the song at index i has media id 101 + i, which track(i) builds the
     * same way.
     */
    private static final String[][] SONGS = {{"Aaj", "Asha"}, {"Baarish", "Kishore"}, {"Chandni", "Lata"}, {"Dhoop", "Rafi"}};

    /**
     * The device's media store: one row per song it holds, ids 101 on (unlike the list positions).
     * It holds the first 3 songs, until a test adds the last.
     */
    public static class SongsProvider extends ContentProvider {
        /**
         * Number of rows the next query returns, taken from the front of SONGS; set to 3 before
         * each test.
         */
        static int held;
        /**
         * The cursor handed out by the latest query, kept so a test can check that the screen
         * closed it.
         */
        static Cursor last;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST});
            // With held at 3 the rows are ids 101, 102 and 103 for the first three titles; the
            // projection, selection and order arguments are ignored.
            for (int i = 0; i < held; i++) cursor.addRow(new Object[] {101L + i, SONGS[i][0], SONGS[i][1]});
            return last = cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService service;
    private ActivityController<MusicScreen> controller;
    private MusicScreen screen;
    private ListView list;

    @Before
    public void openScreen() {
        SongsProvider.held = 3;
        // Registers the provider under the authority "media", the one MediaStore audio URIs use,
        // so the screen's query reaches it.
        Robolectric.setupContentProvider(SongsProvider.class, "media");
        for (int i = 0; i < SONGS.length; i++) {
            // All four tracks, including the one not yet held, get a 180000 ms duration and no
            // preparation delay, so a player given any of their URIs can prepare.
            ShadowMediaPlayer.addMediaInfo(track(i), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // players throw on a call their state does not allow, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Built directly so the test holds the instance that the screen binds to.
        service = Robolectric.buildService(MusicService.class).create().get();
        // The screen binds through the application; handing it this service's binder means the
        // screen and the test drive the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MusicScreen.class).setup();
        // Runs the work queued during setup so the list and the binding are in place before views
        // are read.
        idle();
        screen = controller.get();
        list = (ListView) screen.findViewById(R.id.rv_list_songs);
    }

    @After
    public void close() {
        // Closes the activity after every test so the next one builds a new screen.
        controller.close();
    }

    @Test
    public void listsSongsAndATapPlaysAndHighlightsIt() throws Exception {
        // The screen must close the cursor it read the songs from.
        assertTrue(SongsProvider.last.isClosed());
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(SONGS[i][0], ((TextView) row.findViewById(R.id.song_title)).getText().toString());
            assertEquals(SONGS[i][1], ((TextView) row.findViewById(R.id.song_artist)).getText().toString());
        }
        View footer = screen.findViewById(R.id.content_music_footer);
        // The footer stays hidden until a song plays.
        assertEquals(View.GONE, footer.getVisibility());

        // Row 1 is "Baarish", media id 102.
        shadowOf(list).performItemClick(1);
        idle();

        assertTrue(service.isPlaying());
        // The notification names the song now playing.
        assertEquals("Baarish", notificationSong());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertTrue(shows((ImageView) screen.findViewById(R.id.music_play_pause), R.drawable.ic_pause_music));
        int selected = app.getResources().getColor(R.color.selected_row);
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the playing row carries the selected colour; the other rows are transparent.
            assertEquals(i == 1 ? selected : Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());
        }

        // a song added while the screen was away is listed and played on its return
        SongsProvider.held = 4;
        // Taking the screen away and back makes it read the provider again, now with four rows, so
        // row 3 exists.
        controller.pause().stop().restart().resume();
        shadowOf(list).performItemClick(3);
        idle();
        assertEquals("Dhoop", notificationSong());

        // a track deleted since the list was read plays nothing, and the others still play
        ShadowMediaPlayer.addException(track(2), new IOException("deleted"));
        // With track 103 failing to load, the tap must leave the service stopped without throwing,
        // and the next tap on row 0 must still play.
        shadowOf(list).performItemClick(2);
        idle();
        assertFalse(service.isPlaying());
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("Aaj", notificationSong());
        assertTrue(service.isPlaying());
    }

    @Test
    public void buttonsVoiceAndNotificationControlPlayback() {
        // Starts from the first song so that next and previous have a known neighbour.
        shadowOf(list).performItemClick(0);
        idle();

        // screen buttons
        click(R.id.music_next);
        assertEquals("Baarish", notificationSong());
        click(R.id.music_previous);
        assertEquals("Aaj", notificationSong());
        // Pausing swaps the screen icon to play and the notification button's action to play; the
        // second tap reverses both.
        click(R.id.music_play_pause);
        assertFalse(service.isPlaying());
        assertTrue(shows((ImageView) screen.findViewById(R.id.music_play_pause), R.drawable.ic_play_music));
        assertEquals("com.techsamvaad.musicplayer.play", notificationButton(R.id.btnPause).getAction());
        click(R.id.music_play_pause);
        assertTrue(service.isPlaying());
        assertTrue(shows((ImageView) screen.findViewById(R.id.music_play_pause), R.drawable.ic_pause_music));
        assertEquals("com.techsamvaad.musicplayer.pause", notificationButton(R.id.btnPause).getAction());

        // voice: each tap listens with a new recognizer and ends the one before; previous from
        // the first song wraps to the last, next from the last to the first
        screen.findViewById(R.id.images).performClick();
        // Kept so the test can check that the second tap destroys it.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        screen.findViewById(R.id.images).performClick();
        assertTrue(shadowOf(first).isDestroyed());
        // From "Aaj" at index 0 of the three held songs, previous wraps to index 2, "Chandni", and
        // next then wraps back to index 0.
        say("previous");
        idle();
        assertEquals("Chandni", notificationSong());
        say("next");
        idle();
        assertEquals("Aaj", notificationSong());
        // Pause and resume need no idle(), so the service changes state within the recognizer
        // callback itself.
        say("pause");
        assertFalse(service.isPlaying());
        say("resume");
        assertTrue(service.isPlaying());

        // the notification's play/pause button sends its action to the service and shows its state
        service.onStartCommand(notificationButton(R.id.btnPause), 0, 1);
        assertFalse(service.isPlaying());
        assertTrue(shows((ImageView) notificationView().findViewById(R.id.btnPause), R.drawable.ic_play_music));
        assertTrue(shows((ImageView) screen.findViewById(R.id.music_play_pause), R.drawable.ic_play_music));
        service.onStartCommand(notificationButton(R.id.btnPause), 0, 2);
        assertTrue(service.isPlaying());
        assertTrue(shows((ImageView) notificationView().findViewById(R.id.btnPause), R.drawable.ic_pause_music));
        // Robolectric's PendingIntent keeps the one Intent object the app reuses for every button,
        // so next and previous are sent here with the actions the app gives them
        service.onStartCommand(serviceIntent("com.techsamvaad.musicplayer.next"), 0, 3);
        idle();
        assertEquals("Baarish", notificationSong());
        service.onStartCommand(serviceIntent("com.techsamvaad.musicplayer.previous"), 0, 4);
        idle();
        assertEquals("Aaj", notificationSong());

        // the started service still takes the notification's actions once the screen unbinds
        service.onUnbind(null);
        service.onStartCommand(serviceIntent("com.techsamvaad.musicplayer.next"), 0, 5);
        idle();
        assertEquals("Baarish", notificationSong());
        assertTrue(service.isPlaying());

        // This spoken phrase closes the screen; destroying the screen must then destroy the
        // recognizer left listening.
        say("બંધ કરો");
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    private DataSource track(int song) {
        // The same URI the screen plays: the external audio URI plus id 101 + song, so song 3
        // gives id 104.
        return DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 101 + song));
    }

    private Intent serviceIntent(String action) {
        // An explicit intent to the service, carrying one of the notification's actions.
        return new Intent(app, MusicService.class).setAction(action);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Click effects are queued, so the looper runs before anything is checked.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper until none remain.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(ImageView view, int drawable) {
        // Compares the resource the drawable was created from, not its pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** The now-playing notification's big view, as the system shows it. */
    private View notificationView() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The now-playing notification uses id 9; a post with the same id replaces the earlier
        // one, so this reads the latest state.
        Notification notification = shadowOf(manager).getNotification(9);
        // The RemoteViews are inflated into a throwaway parent so their views can be found and
        // clicked like the system's.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    private String notificationSong() {
        return ((TextView) notificationView().findViewById(R.id.txtSongName)).getText().toString();
    }

    /** Taps a notification button and returns the intent it sends to the service. */
    private Intent notificationButton(int id) {
        // Clearing first makes the next started service the one this tap sent.
        shadowOf(app).clearStartedServices();
        notificationView().findViewById(id).performClick();
        return shadowOf(app).getNextStartedService();
    }
}
