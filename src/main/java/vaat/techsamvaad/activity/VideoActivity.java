/*
 * Lists videos from the device's MediaStore in a three-column grid. Which videos appear depends on
 * a text command passed in the launching intent's "listImageByCommand" extra. onCreate maps the
 * command either to loadVideosSince, which keeps videos taken within a span of milliseconds before
 * now, or to loadVideosOnDate, which keeps those whose yyyy-MM-dd day equals a target day. Target
 * days come from the shared calendar field, which the command may first shift backward before
 * formatCalendar reads it. The result goes to VideoAdapter, or the empty view is shown, and while
 * started the activity is reachable through the static instance.
 */
package vaat.techsamvaad.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import vaat.techsamvaad.R;
import vaat.techsamvaad.adapter.VideoAdapter;
import vaat.techsamvaad.model.VoiceReply;

public class VideoActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate from the command; stays null when the command is empty.
     */
    private ArrayList<VoiceReply> videoList;
    private RecyclerView recyclerView;
    /**
     * Starts at the current time in onCreate; the "yesterday" and weekday commands move it
     * backward, and formatCalendar formats whatever position it holds at that moment.
     */
    private Calendar calendar;
    private VideoAdapter adapter;
    private String tag = VideoActivity.class.getSimpleName();
    /**
     * Set in onStart and read by other code through getInstance; null until the first onStart and
     * not reset in onStop.
     */
    private static VideoActivity instance;
    private TextView noPhotoView;

    /**
     * Keeps videos whose DATE_TAKEN lies between now minus the given span and now, newest first
     * because the query sorts by DATE_TAKEN descending. For example, a span of 604800000 at a now
     * of 1000000000000 keeps values from 999395200000 to 1000000000000. Future-dated items are
     * dropped.
     */
    private ArrayList<VoiceReply> loadVideosSince(long date) {
        ArrayList<VoiceReply> images = new ArrayList<>();
        long currentDate = System.currentTimeMillis();
        long someDaysBeforeDate = currentDate - date;
        final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DISPLAY_NAME };
        final String orderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        // No selection is passed, so every video row is read and the date filter runs in Java.
        Cursor imageCursor = getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, orderBy);
        try {
            // On an empty cursor this returns false and the first read in the loop throws; a null
            // cursor throws here. Either way the catch leaves an empty list.
            imageCursor.moveToFirst();
            do {
                String dateTimeInMillisecond = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
                // A null or non-numeric DATE_TAKEN throws here, and the catch ends the scan, so
                // only the items collected before that row are returned.
                long dateTimeInMilliseconds = Long.parseLong(dateTimeInMillisecond);
                if (dateTimeInMilliseconds >= someDaysBeforeDate && dateTimeInMilliseconds <= currentDate) {
                    VoiceReply videoDataItem = new VoiceReply();
                    videoDataItem.setBody(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                    // Extra carries the raw DATE_TAKEN text, while body holds the DATA column and
                    // title the display name.
                    videoDataItem.setExtra(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)) + "");
                    videoDataItem.setTitle(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                    images.add(videoDataItem);
                }
            } while (imageCursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after a thrown read as well, so any cursor that was obtained gets closed.
            if (imageCursor != null) imageCursor.close();
        }
        return images;
    }

    /**
     * Uses the default time zone, as Calendar.getInstance does, so both sides of the day
     * comparison describe the same local day.
     */
    private String formatDate(Long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(date));
    }

    private String formatCalendar(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(calendar.getTime());
    }

    /**
     * Does the same scan as loadVideosSince, but the query is unsorted and a row is kept when its
     * local yyyy-MM-dd text equals the given string. Results therefore follow the provider's row
     * order.
     */
    private ArrayList<VoiceReply> loadVideosOnDate(String date) {
        ArrayList<VoiceReply> images = new ArrayList<>();
        final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DISPLAY_NAME };
        Cursor imageCursor = getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, null);
        try {
            imageCursor.moveToFirst();
            do {
                String dateTimeInMillisecond = imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
                long dateTimeInMilliseconds = Long.parseLong(dateTimeInMillisecond);
                String convertedYYMMDDDate = formatDate(dateTimeInMilliseconds);
                // A target string in any other format matches nothing and yields an empty list.
                if (convertedYYMMDDDate.equalsIgnoreCase(date)) {
                    VoiceReply videoDataItem = new VoiceReply();
                    videoDataItem.setBody(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                    videoDataItem.setExtra(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)) + "");
                    videoDataItem.setTitle(imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
                    images.add(videoDataItem);
                }
            } while (imageCursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (imageCursor != null) imageCursor.close();
        }
        return images;
    }

    /**
     * Returns the most recently started instance, or null before any onStart.
     */
    public static VideoActivity getInstance() {
        return instance;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Goes through back handling so the toolbar up arrow acts like the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Returns the field itself, not a copy; it is null if no command was given.
     */
    public ArrayList<VoiceReply> getVideoList() {
        return videoList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_video);
        noPhotoView = (TextView) findViewById(R.id.noPhoto);
        // Callers must use the key "listImageByCommand" even though this screen lists videos.
        String listVideoByCommand = getIntent().getStringExtra("listImageByCommand");

        calendar = Calendar.getInstance();
        try {
            int min_columns = 3;
            GridLayoutManager mGridLayoutManager = new GridLayoutManager(getApplicationContext(), min_columns);
            recyclerView.setLayoutManager(mGridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            if (!TextUtils.isEmpty(listVideoByCommand)) {
                // The command is lower-cased before matching, so "Today" selects the today branch.
                // The default branch compares the original text, ignoring case.
                switch (listVideoByCommand.toLowerCase()) {
                    case "this week":
                        // Spans are milliseconds back from now. Each larger constant widens the
                        // window, and none of them aligns to calendar week or month boundaries.
                        videoList = loadVideosSince(604800000L);
                        break;
                    case "last week":
                        videoList = loadVideosSince(1209600000L);
                        break;
                    case "this month":
                        videoList = loadVideosSince(2592000000L);
                        break;
                    case "last month":
                        videoList = loadVideosSince(5184000000L);
                        break;
                    case "all":
                        // Passing the current time puts the lower bound at or just above zero, so
                        // every past-dated video qualifies.
                        videoList = loadVideosSince(System.currentTimeMillis());
                        break;
                    case "today":
                        videoList = loadVideosOnDate(formatCalendar("yyyy-MM-dd"));
                        break;
                    case "yesterday":
                        // The shared calendar must be moved before formatting; calling
                        // formatCalendar first would yield today.
                        calendar.add(Calendar.DATE, -1);
                        videoList = loadVideosOnDate(formatCalendar("yyyy-MM-dd"));
                        break;
                    default:
                        // Step back day by day until the weekday name matches the command
                        for (int i = 1; i <= 7; i++) {
                            calendar.add(Calendar.DATE, -1);
                            if (formatCalendar("EEEE").equalsIgnoreCase(listVideoByCommand)) {
                                break;
                            }
                        }
                        // The loop checks 1 to 7 days back, never today, against the weekday name
                        // that EEEE gives in the device language. For example, on a Wednesday
                        // "monday" stops 2 days back and "wednesday" 7 days back. Unmatched text
                        // leaves the calendar 7 days back.
                        videoList = loadVideosOnDate(formatCalendar("yyyy-MM-dd"));
                        break;
                }
            }
            // The adapter is built even for an empty list. It is attached only when there are
            // items; otherwise the noPhoto view is made visible.
            adapter = new VideoAdapter(this, videoList);
            if (adapter != null && videoList.size() > 0) {
                recyclerView.setAdapter(adapter);
            } else {
                noPhotoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure while setting up the grid or loading is only logged.
            Log.d("Gallery Error", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
