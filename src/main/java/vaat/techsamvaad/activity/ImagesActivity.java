/*
 * Shows a three-column grid of device images chosen by a spoken phrase passed in the
 * listImageByCommand extra. onCreate sets up the toolbar and grid, then loadImages maps the phrase
 * either to a time window for queryImagesSince or to one calendar day for queryImagesOnDate. Both
 * queries read every external MediaStore image, newest first, and filter the rows in Java. The
 * resulting VoiceReply items, holding path, date taken and display name, go to ImageAdapter, or
 * the no-photo label shows when the list is empty. getInstance exposes the live screen so images
 * can be read through getImages or removed through removeImage.
 */
package vaat.techsamvaad.activity;

import android.content.Intent;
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
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import vaat.techsamvaad.R;
import vaat.techsamvaad.adapter.ImageAdapter;
import vaat.techsamvaad.model.VoiceReply;

/**
 * Grid of media-store images filtered by the spoken query in the "listImageByCommand" extra.
 * instance holds the grid from onStart until it is destroyed and is null otherwise.
 */
public class ImagesActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ArrayList<VoiceReply> images;
    private TextView noPhotoView;
    private String className = getClass().getSimpleName();
    /**
     * Set to now in onCreate; loadImages moves it back for yesterday and weekday queries, and
     * formatCalendarDate reads it.
     */
    private Calendar calendar = null;
    private static ImagesActivity instance;
    private ImageAdapter imageAdapter;

    private String formatDateMillis(Long lMilliseconds) {
        // Formats in the default time zone, so queryImagesOnDate matches rows by local calendar
        // day.
        SimpleDateFormat oSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date oDate = new Date(lMilliseconds);
        return oSimpleDateFormat.format(oDate);
    }

    /**
     * window is a span in milliseconds counted back from now. Rows with DATE_TAKEN outside [now
     * - window, now] are dropped. Passing currentTimeMillis gives since = 0, which keeps every
     * past image.
     */
    private ArrayList<VoiceReply> queryImagesSince(long window) {
        ArrayList<VoiceReply> picturesArrayList = new ArrayList<VoiceReply>();
        long now = System.currentTimeMillis();
        long since = now - window;
        final String[] columns = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME};
        final String selection = null;

        // No selection is passed, so every external image row is read and filtered here by date.
        Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, selection, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        try {
            // On an empty cursor the first getLong throws, the catch prints it, and the empty list
            // is returned; a null cursor likewise lands in the catch and is not closed.
            cursor.moveToFirst();
            do {
                Long date_taken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                // continue inside a do-while jumps to moveToNext, so a skipped row still advances
                // the cursor; images dated in the future are dropped too.
                if (date_taken < since || date_taken > now) {
                    continue;
                }
                VoiceReply picture = new VoiceReply();
                picture.setBody(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                // The extra keeps DATE_TAKEN as text in milliseconds; the empty-string prefix
                // turns a null value into the text null.
                picture.setExtra("" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)));
                picture.setTitle("" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
                picturesArrayList.add(picture);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d("ImagesDebug", String.valueOf(picturesArrayList.size()));
        return picturesArrayList;
    }

    private void loadImages(String queryText) {
        // Every branch below replaces images with a new list from a query.
        if (images.size() > 0) images.clear();
        if (TextUtils.isEmpty(queryText)) queryText = "all";

        switch (queryText.toLowerCase()) {
            case "all":
                // A window of currentTimeMillis gives since 0, keeping every past image.
                images = queryImagesSince(System.currentTimeMillis());
                break;
            case "this week":
                // 604800000 ms is 7 days back from now.
                images = queryImagesSince(604800000L);
                break;
            case "last week":
                // 1209600000 ms is 14 days, so last week spans the past 14 days, including this
                // week.
                images = queryImagesSince(1209600000L);
                break;
            case "this month":
                // 2592000000 ms is 30 days; the 5184000000 below is 60 days, again counted back
                // from now.
                images = queryImagesSince(2592000000L);
                break;
            case "last month":
                images = queryImagesSince(5184000000L);
                break;
            case "yesterday":
                // Moves the calendar back one day before formatting, so rows are matched against
                // yesterday's local date.
                calendar.add(Calendar.DATE, -1);
                images = queryImagesOnDate(formatCalendarDate("yyyy-MM-dd"));
                break;
            case "today":
                // Today's date string comes from the calendar set in onCreate.
                images = queryImagesOnDate(formatCalendarDate("yyyy-MM-dd"));
                break;
            default:
                // Any other query is taken as a weekday name in the default locale. The loop steps
                // back from yesterday for up to 7 days until the name matches, ignoring case. For
                // example, on a Wednesday, "monday" lands 2 days back and "wednesday" 7 days back;
                // a name that never matches ends 7 days back.
                for (int i = 1; i <= 7; i++) {
                    calendar.add(Calendar.DATE, -1);
                    String day = formatCalendarDate("EEEE");
                    if (day.equalsIgnoreCase(queryText))
                        break;
                }
                // Queries whichever day the loop stopped on.
                images = queryImagesOnDate(formatCalendarDate("yyyy-MM-dd"));
        }
    }

    private String formatCalendarDate(String format) {
        // Uses the default locale, so the EEEE pattern yields weekday names in that locale for the
        // comparison in loadImages.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTime());
    }

    /**
     * date is compared as yyyy-MM-dd text with each row's local date; all rows are read and only
     * matching ones are kept.
     */
    private ArrayList<VoiceReply> queryImagesOnDate(String date) {
        ArrayList<VoiceReply> picturesArrayList = new ArrayList<VoiceReply>();
        final String[] columns = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DISPLAY_NAME};
        final String selection = null;

        Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, selection, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        try {
            // Assertions are normally off on Android, so a null cursor instead throws at
            // moveToNext and lands in the outer catch.
            assert cursor != null;
            while (cursor.moveToNext()) {
                try {
                    // DATE_TAKEN is read as a string and parsed, so a null or non-numeric value
                    // throws NumberFormatException, which skips only that row.
                    Long dateTaken = Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)));
                    Log.d("ImagesDebug", String.valueOf(dateTaken));

                    if (formatDateMillis(dateTaken).equalsIgnoreCase(date)) {
                        VoiceReply picture = new VoiceReply();
                        picture.setBody(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                        picture.setTitle("" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
                        picture.setExtra("" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)));
                        picturesArrayList.add(picture);
                    }
                } catch (NumberFormatException e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d("ImagesDebug", String.valueOf(picturesArrayList.size()));
        return picturesArrayList;
    }

    public static ImagesActivity getInstance() {
        return instance;
    }

    public void removeImage(int pos) {
        // pos indexes images; after the removal, the whole adapter is refreshed.
        images.remove(pos);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like back.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    public ArrayList<VoiceReply> getImages() {
        return images;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_image);
        noPhotoView = (TextView) findViewById(R.id.noPhoto);

        Intent intent = getIntent();
        String queryText = intent.getStringExtra("listImageByCommand");
        calendar = Calendar.getInstance();
        // images must exist before loadImages runs, because its first step reads the list's size.
        images = new ArrayList<>();
        try {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            loadImages(queryText);
            imageAdapter = new ImageAdapter(this, images);
            // The adapter is attached only when something matched; otherwise noPhotoView is shown
            // and the grid has no adapter.
            if (images.size() > 0)
                recyclerView.setAdapter(imageAdapter);
            else
                noPhotoView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception from grid setup or loading is logged, and the screen stays as far as
            // it got.
            Log.d("Gallery Error", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
