/*
 * Tests the photo and video screens. Before each test, the static lists of a fake media provider
 * are filled with six photos and six clips whose rows point at real empty files. Each screen is
 * started with a "listImageByCommand" extra that names a period, and the tests count the cells
 * shown and tap cells to get the slideshow intents. Those intents then start the slideshow and
 * player screens, where the tests check titles, paging, sharing, deleting, seeking and playback
 * controls. The first row of each kind is dated tomorrow and never shows up, so the expected path
 * lists leave it out.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.bumptech.glide.request.Request;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import vaat.techsamvaad.activity.ImagesActivity;
import vaat.techsamvaad.activity.SlideshowImageActivity;
import vaat.techsamvaad.activity.SlideshowVideoActivity;
import vaat.techsamvaad.activity.VideoActivity;

/**
 * The photo and video screens over a media store stand-in whose rows point at files in a
 * temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /** Answers image and video queries with rows {DATA, DATE_TAKEN, DISPLAY_NAME}. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The lists are static because Robolectric creates the provider instance itself. They are
         * shared by all tests and cleared in fillMediaStore.
         */
        static final List<Object[]> images = new ArrayList<>();
        static final List<Object[]> videos = new ArrayList<>();
        /**
         * The order in which each stored row holds its values, used to find a requested column's
         * index.
         */
        private static final List<String> COLUMNS = Arrays.asList(MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DISPLAY_NAME);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection, so the projection may only name these three
            // columns. The selection and sort order are ignored, and rows come back in insertion
            // order. Any date filtering, including dropping tomorrow's row, is done by the
            // screens.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any uri whose path contains "/video/" is answered from the clips, and every other
            // uri from the photos.
            for (Object[] row : uri.getPath().contains("/video/") ? videos : images) {
                Object[] values = new Object[projection.length];
                // Reorders each stored row to match the projection. For example, {DISPLAY_NAME,
                // DATA} picks row[2] and then row[0].
                for (int i = 0; i < projection.length; i++) values[i] = row[COLUMNS.indexOf(projection[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Paths of the listed media, newest first: taken now, yesterday, 10, 50 and 730 days ago. */
    private final List<String> photos = new ArrayList<>();
    /**
     * The clip paths, in the same order as photos.
     */
    private final List<String> clips = new ArrayList<>();

    @Before
    public void fillMediaStore() throws Exception {
        // The dates, newest first: tomorrow, now, the calendar day before, then 10, 50 and 730
        // days back. Yesterday is found with Calendar instead of by subtracting DAY.
        long now = System.currentTimeMillis();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        long[] taken = {now + DAY, now, yesterday.getTimeInMillis(), now - 10 * DAY, now - 50 * DAY, now - 730 * DAY};
        MediaProvider.images.clear();
        MediaProvider.videos.clear();
        for (int i = 0; i < taken.length; i++) {
            File photo = folder.newFile("photo" + i + ".jpg");
            File clip = folder.newFile("clip" + i + ".mp4");
            MediaProvider.images.add(new Object[]{photo.getPath(), taken[i], photo.getName()});
            MediaProvider.videos.add(new Object[]{clip.getPath(), taken[i], clip.getName()});
            // Index 0 is tomorrow's entry, so it is left out of the expected lists. This makes
            // photos.get(0) the item taken now.
            if (i > 0) {
                photos.add(photo.getPath());
                clips.add(clip.getPath());
            }
        }
        // Registered under the "media" authority that the MediaStore uris use.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    /**
     * The period text goes in the "listImageByCommand" extra, the same extra the offline command
     * checks in LaunchTest.
     */
    private static Intent listing(Class<?> screen, String period) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("listImageByCommand", period);
    }

    /**
     * The full weekday name in the default locale. For example, if today is Friday, days=2 gives
     * "Wednesday". No item is dated two days back, so that day lists nothing.
     */
    private static String weekdayDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return new SimpleDateFormat("EEEE").format(day.getTime());
    }

    /** The number of cells the list shows for the period, checking "no photo" shows exactly when none. */
    private static int listedCount(Class<? extends android.app.Activity> screen, int listId, String period) {
        android.app.Activity activity = Robolectric.buildActivity(screen, listing(screen, period)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // A screen that found nothing may leave the list without an adapter, which counts as zero
        // cells.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        assertEquals(period, count == 0, activity.findViewById(R.id.noPhoto).getVisibility() == View.VISIBLE);
        return count;
    }

    /** Taps the grid cell at position and returns the intent it starts. */
    private static Intent tapCell(RecyclerView grid, int position) {
        // The child index only equals the adapter position while every cell is laid out, as it is
        // for the five-cell grids here.
        grid.getChildAt(position).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void photoGridListsThePeriodsImagesAndOpensTheTappedOne() {
        // The expected counts come from the fixed dates set up in fillMediaStore. An empty period
        // must also show the "no photo" view.
        assertEquals(4, listedCount(ImagesActivity.class, R.id.recycler_view_image, "last month"));
        assertEquals(2, listedCount(ImagesActivity.class, R.id.recycler_view_image, "this week"));
        assertEquals(1, listedCount(ImagesActivity.class, R.id.recycler_view_image, "yesterday"));
        assertEquals(0, listedCount(ImagesActivity.class, R.id.recycler_view_image, weekdayDaysAgo(2)));

        ImagesActivity activity = Robolectric.buildActivity(ImagesActivity.class,
                listing(ImagesActivity.class, "all")).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view_image);
        // A grid of three columns. "all" gives five items, not six, because tomorrow's photo is
        // left out, and all five cells are laid out at once.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(5, grid.getChildCount());
        // Glide keeps the load it was given for a cell's picture as the picture's tag.
        assertTrue(grid.getChildAt(0).findViewById(R.id.thumbnail).getTag() instanceof Request);
        // The newest item listed is the photo taken now.
        assertEquals(photos.get(0), activity.getImages().get(0).getBody());

        // Tapping the second cell opens the slideshow at position 1.
        Intent open = tapCell(grid, 1);
        assertEquals(SlideshowImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("position", -1));
    }

    @Test
    public void photoSlideshowShowsSharesAndDeletesTheCurrentImage() {
        ActivityController<ImagesActivity> gridController = Robolectric.buildActivity(ImagesActivity.class,
                listing(ImagesActivity.class, "all")).setup();
        ImagesActivity grid = gridController.get();
        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.recycler_view_image);
        // The slideshow is built from the very intent the tap started, so it opens at position 2.
        SlideshowImageActivity slideshow = Robolectric.buildActivity(SlideshowImageActivity.class,
                tapCell(cells, 2)).setup().get();
        ViewPager pager = (ViewPager) slideshow.findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        File shown = new File(photos.get(2));
        Toolbar toolbar = (Toolbar) slideshow.findViewById(R.id.toolbar);
        assertEquals(shown.getName(), toolbar.getTitle().toString());
        // The toolbar title follows the page that is shown.
        pager.setCurrentItem(1);
        assertEquals(new File(photos.get(1)).getName(), toolbar.getTitle().toString());
        pager.setCurrentItem(2);
        // the full-screen slideshow covers the grid, which a device then stops
        gridController.pause().stop();

        // Info shows the current file's name as a toast.
        slideshow.findViewById(R.id.info_item).performClick();
        assertEquals(shown.getName(), ShadowToast.getTextOfLatestToast());

        // Share opens a chooser that wraps an ACTION_SEND of the JPEG as a file uri.
        slideshow.findViewById(R.id.share_item).performClick();
        Intent chooser = shadowOf(slideshow).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(shown), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete removes the file, asks the media scanner to rescan its uri, and shrinks the
        // grid's list and both adapters from 5 to 4.
        slideshow.findViewById(R.id.delete_item).performClick();
        assertFalse(shown.exists());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shown), scan.getData());
        assertEquals(4, grid.getImages().size());
        assertEquals(4, cells.getAdapter().getItemCount());
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) assertFalse(grid.getImages().get(i).getBody().equals(shown.getPath()));
        // the next photo takes the deleted one's place, and the title and info name the one shown
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete, the pager stays at position 2, which now holds the photo that used to
        // be fourth.
        assertEquals(2, pager.getCurrentItem());
        String next = new File(photos.get(3)).getName();
        assertEquals(next, new File(pictureOfPage(pager, 2)).getName());
        assertEquals(next, toolbar.getTitle().toString());
        slideshow.findViewById(R.id.info_item).performClick();
        assertEquals(next, ShadowToast.getTextOfLatestToast());
    }

    /** The path that Glide was asked to load into the pager's page at position. */
    private static String pictureOfPage(ViewPager pager, int position) {
        // The pager's children are not kept in page order. Each page's position is found through
        // ViewPager's private infoForChild, and the path is read from the "model" field of the
        // Glide request stored as the page image's tag.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            Object info = ReflectionHelpers.callInstanceMethod(pager, "infoForChild",
                    ReflectionHelpers.ClassParameter.from(View.class, page));
            if (info != null && (int) ReflectionHelpers.getField(info, "position") == position) {
                return ReflectionHelpers.getField(page.findViewById(R.id.image_preview).getTag(), "model");
            }
        }
        // Only pages within the pager's offscreen limit exist as children, so asking for any other
        // position fails.
        throw new AssertionError("no page at " + position);
    }

    @Test
    public void videoGridAndPlayerMoveThroughThePeriodsVideos() {
        // The same date rules apply to clips. They are checked on the video grid's own list id.
        assertEquals(1, listedCount(VideoActivity.class, R.id.recycler_view_video, "yesterday"));
        assertEquals(2, listedCount(VideoActivity.class, R.id.recycler_view_video, "this week"));
        assertEquals(0, listedCount(VideoActivity.class, R.id.recycler_view_video, weekdayDaysAgo(2)));
        VideoActivity grid = Robolectric.buildActivity(VideoActivity.class,
                listing(VideoActivity.class, "last month")).setup().get();
        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.recycler_view_video);
        // The grid for "last month" is kept so its cells can be tapped again later.
        assertEquals(4, cells.getAdapter().getItemCount());
        Intent open = tapCell(cells, 1);
        assertEquals(SlideshowVideoActivity.class.getName(), open.getComponent().getClassName());

        SlideshowVideoActivity player = Robolectric.buildActivity(SlideshowVideoActivity.class, open).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_preview);
        ShadowVideoView shadowVideo = shadowOf(video);
        Toolbar toolbar = (Toolbar) player.findViewById(R.id.toolbar);
        ImageView pause = (ImageView) player.findViewById(R.id.img_pause);
        // The player loads the clip at the tapped position and titles itself with that clip's
        // name.
        assertEquals(clips.get(1), shadowVideo.getVideoURIString());
        assertEquals(new File(clips.get(1)).getName(), toolbar.getTitle().toString());

        // Only a change made by the user moves the video.
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        // A progress change made in code is not a user change, so the video stays at 0.
        seekBar.setProgress(30);
        assertEquals(0, video.getCurrentPosition());
        // The key press counts as a user change, so the video seeks to the new progress.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(seekBar.getProgress(), video.getCurrentPosition());
        assertTrue(seekBar.getProgress() > 30);

        // Next loads and plays the following clip, and previous goes back.
        player.findViewById(R.id.img_next).performClick();
        assertEquals(clips.get(2), shadowVideo.getVideoURIString());
        assertEquals(new File(clips.get(2)).getName(), toolbar.getTitle().toString());
        assertTrue(video.isPlaying());
        player.findViewById(R.id.img_previous).performClick();
        assertEquals(new File(clips.get(1)).getName(), toolbar.getTitle().toString());
        // When a clip finishes, the player moves on to the next one.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertEquals(clips.get(2), shadowVideo.getVideoURIString());
        assertEquals(new File(clips.get(2)).getName(), toolbar.getTitle().toString());

        // The play/pause button switches both the video state and its own icon.
        pause.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        assertEquals(R.drawable.ic_play_music, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_pause_music, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // Paused again, the seek bar updater that resuming posted ends instead of re-posting itself.
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rotate switches between landscape and portrait.
        player.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        player.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        // From position 2 of the four listed clips, the first next goes to the last clip, and the
        // second finds nothing after it and closes the player.
        player.findViewById(R.id.img_next).performClick();
        player.findViewById(R.id.img_next).performClick();
        assertTrue(player.isFinishing());

        // At the first clip, previous has nothing before it and also closes the player.
        SlideshowVideoActivity first = Robolectric.buildActivity(SlideshowVideoActivity.class,
                tapCell(cells, 0)).setup().get();
        assertEquals(clips.get(0), shadowOf((VideoView) first.findViewById(R.id.video_preview)).getVideoURIString());
        first.findViewById(R.id.img_previous).performClick();
        assertTrue(first.isFinishing());
    }
}
