/*
 * Full-screen swipeable viewer over the images held by ImagesActivity, opened at the index passed
 * in the "position" extra. It copies that list into its own images list, which backs the pager
 * adapter, so both lists must drop the same index when a picture is deleted. A footer with delete,
 * share and info buttons acts on the page currently shown, and tapping a page toggles the footer
 * and the toolbar. Deleting removes the file, updates both lists, tells the media store, and
 * rebuilds the pages.
 */
package vaat.techsamvaad.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.model.VoiceReply;
import vaat.techsamvaad.util.AppUtils;

public class SlideshowImageActivity extends AppCompatActivity {

    private String tag = SlideshowImageActivity.class.getSimpleName();

    private RelativeLayout footerLayout;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView infoButton;

    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    private Toolbar toolbar;

    /**
     * Indices in this list equal the pager's page positions; getCount and instantiateItem both
     * read it.
     */
    private ArrayList<VoiceReply> images;

    private int position = 0;

    private void updateTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    private void goToPage(int position) {
        // Passing false jumps straight to the page without the scroll animation.
        viewPager.setCurrentItem(position, false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        footerLayout = (RelativeLayout) findViewById(R.id.footer_items);
        deleteButton = (ImageView) findViewById(R.id.delete_item);
        shareButton = (ImageView) findViewById(R.id.share_item);
        infoButton = (ImageView) findViewById(R.id.info_item);

        deleteButton.setOnClickListener(actionClickListener);
        shareButton.setOnClickListener(actionClickListener);
        infoButton.setOnClickListener(actionClickListener);

        // A copy is taken so this screen and ImagesActivity each remove the deleted entry from
        // their own list. The intent must carry extras; a missing "position" key reads as 0.
        images = new ArrayList<>(ImagesActivity.getInstance().getImages());
        position = getIntent().getExtras().getInt("position");

        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The title names the page shown, not the neighbour the pager builds next to it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(images.get(position).getTitle());
            }
        });

        goToPage(position);
        // The title for the start page is set directly because a page-change callback does not
        // cover every start, such as a start position of 0.
        updateTitle(images.get(position).getTitle());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shared by the delete, share and info buttons, which are told apart by comparing the tapped
     * view.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any exception thrown by these actions, such as an index past the end of the list, is
            // caught below and the tap then does nothing more.
            try {
                // The page on screen decides which image every button acts on.
                int position = viewPager.getCurrentItem();
                final VoiceReply voiceReply = images.get(position);
                if (view.equals(deleteButton)) {
                    // getBody() holds the image's file path. The lists and pages change only if
                    // the file exists and the delete succeeds.
                    final File file = new File(voiceReply.getBody());
                    if (file.exists()) {
                        if (file.delete()) {

                            // Both lists drop the same index so they stay aligned with the pager's
                            // pages.
                            ImagesActivity.getInstance().removeImage(viewPager.getCurrentItem());
                            images.remove(position);

                            // On KitKat and later, a single-file scan tells the media store this
                            // file is gone. Older versions instead get a media-mounted broadcast
                            // for the whole external storage root.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(file);
                                scanIntent.setData(contentUri);
                                sendBroadcast(scanIntent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                                sendBroadcast(intent);
                            }

                            // The next photo now sits at the deleted one's index; after the
                            // last photo, the pager falls back to the one before it.
                            pagerAdapter.notifyDataSetChanged();
                            goToPage(position);
                            // This reads the pager's current item, not position, because after the
                            // last photo is removed the pager sits one lower. For example, with 3
                            // images and index 2 deleted, the list has 2 entries and the title
                            // comes from index 1. If the list is now empty, get throws and the
                            // catch ends the click.
                            updateTitle(images.get(viewPager.getCurrentItem()).getTitle());
                        }
                    }
                } else if (view.equals(shareButton)) {
                    // Shares a file URI for the image, using the MIME type that
                    // AppUtils.getMimeType derives from its path.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    File file = new File(voiceReply.getBody());
                    Uri uri = Uri.fromFile(file);
                    share.setData(uri);
                    share.setType(AppUtils.getMimeType(voiceReply.getBody()));
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, "Share Via"));
                } else if (view.equals(infoButton)) {
                    Toast.makeText(SlideshowImageActivity.this, voiceReply.getTitle(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Pager adapter over images. getCount() returns images.size(), so the page count follows the list
     * after deletes.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        /**
         * Overwritten on each instantiateItem call, so it holds the most recently built page's
         * image, not the visible one.
         */
        private ImageView pageImage;

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(SlideshowImageActivity.this);
            View rootView = inflater.inflate(R.layout.image_fullscreen_preview, container, false);

            pageImage = (ImageView) rootView.findViewById(R.id.image_preview);

            // Each page is built from the image at its own position; Glide loads the path from
            // getBody().
            final VoiceReply voiceReply = images.get(position);

            Glide.with(SlideshowImageActivity.this).load(voiceReply.getBody()).into(pageImage);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer and toolbar each flip on their own visibility. They only stay in
                    // step as long as both start in the same state.
                    if (footerLayout.getVisibility() != View.VISIBLE) {
                        footerLayout.setVisibility(View.VISIBLE);
                    } else {
                        footerLayout.setVisibility(View.INVISIBLE);
                    }

                    if (toolbar.getVisibility() != View.VISIBLE) {
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        toolbar.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // The page must be added to the container and returned, because isViewFromObject
            // matches pages to views by identity.
            container.addView(rootView);
            return rootView;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on notifyDataSetChanged, so a delete shows the list as it is now.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
