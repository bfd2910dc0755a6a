package vaat.techsamvaad.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.codemybrainsout.onboarder.a_2;

import java.util.ArrayList;
import java.util.List;

import vaat.techsamvaad.R;
import vaat.techsamvaad.util.AppUtils;

/**
 * Onboarding shown on first launch. After that the "IsFirstTimeLaunch" flag in AppUtils.PREFS_NAME
 * sends the user straight to AssistiveTouch.
 */
public class UserGuideActivity extends a_2 {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        // commit() writes synchronously, so the flag is stored before the activity moves on and
        // finishes.
        editor.commit();
    }

    @Override
    public void k() {
        // Clears the first-launch flag before opening AssistiveTouch, so the guide does not appear
        // again.
        setFirstTimeLaunch(false);
        Intent service = new Intent(UserGuideActivity.this, AssistiveTouch.class);
        startActivity(service);
        finish();
    }

    public boolean isFirstTimeLaunch() {
        return prefs.getBoolean("IsFirstTimeLaunch", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE);
        editor = prefs.edit();

        // finish() does not end onCreate. The slide setup below still runs before the activity
        // goes away.
        if (!isFirstTimeLaunch()) {
            setFirstTimeLaunch(false);
            Intent service = new Intent(UserGuideActivity.this, AssistiveTouch.class);
            startActivity(service);
            finish();
        }

        com.codemybrainsout.onboarder.c sampleSlide1 = new com.codemybrainsout.onboarder.c("", "", R.drawable.slide1);
        com.codemybrainsout.onboarder.c sampleSlide2 = new com.codemybrainsout.onboarder.c("", "", R.drawable.slide2);
        com.codemybrainsout.onboarder.c sampleSlide3 = new com.codemybrainsout.onboarder.c("", "", R.drawable.slide3);
        com.codemybrainsout.onboarder.c sampleSlide4 = new com.codemybrainsout.onboarder.c("", "", R.drawable.slide4);

        sampleSlide1.a(-1, -1, 0, 0, 0, 0);
        sampleSlide2.a(-1, -1, 0, 0, 0, 0);
        sampleSlide3.a(-1, -1, 0, 0, 0, 0);
        sampleSlide4.a(-1, -1, 0, 0, 0, 0);

        sampleSlide1.c(R.color.black_transparent);
        sampleSlide2.c(R.color.black_transparent);
        sampleSlide3.c(R.color.black_transparent);
        sampleSlide4.c(R.color.black_transparent);

        List<com.codemybrainsout.onboarder.c> pages = new ArrayList<>();

        // Settings.canDrawOverlays exists only from Android M. The first slide is added only
        // there, and only while overlay permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                pages.add(sampleSlide1);
            }
        }

        pages.add(sampleSlide2);

        pages.add(sampleSlide3);

        pages.add(sampleSlide4);

        for (com.codemybrainsout.onboarder.c page : pages) {
            page.a(R.color.white);
            page.b(R.color.grey_200);
        }

        a(getResources().getString(R.string.start_app));

        b(true);

        l();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            a(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.rounded_button));
        }

        a(pages);
    }
}
