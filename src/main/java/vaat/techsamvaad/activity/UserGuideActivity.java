/*
 * Onboarding slideshow shown on the first launch, built on AhoyOnboarderActivity. The boolean
 * "IsFirstTimeLaunch" in the app's private shared preferences, read as true when absent, decides
 * whether the guide appears. On later launches onCreate goes straight to AssistiveTouch and
 * finishes. Pressing the finish button clears the flag and opens AssistiveTouch the same way.
 */
package vaat.techsamvaad.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.codemybrainsout.onboarder.AhoyOnboarderActivity;
import com.codemybrainsout.onboarder.AhoyOnboarderCard;

import java.util.ArrayList;
import java.util.List;

import vaat.techsamvaad.R;
import vaat.techsamvaad.util.AppUtils;

public class UserGuideActivity extends AhoyOnboarderActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
        // commit writes synchronously, so the flag is stored before AssistiveTouch is started.
        editor.commit();
    }

    @Override
    public void onFinishButtonPressed() {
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

        // finish does not return from onCreate, so the page setup below still runs for an activity
        // that is closing.
        if (!isFirstTimeLaunch()) {
            setFirstTimeLaunch(false);
            Intent service = new Intent(UserGuideActivity.this, AssistiveTouch.class);
            startActivity(service);
            finish();
        }

        AhoyOnboarderCard sampleSlide1 = new AhoyOnboarderCard("", "", R.drawable.slide1);
        AhoyOnboarderCard sampleSlide2 = new AhoyOnboarderCard("", "", R.drawable.slide2);
        AhoyOnboarderCard sampleSlide3 = new AhoyOnboarderCard("", "", R.drawable.slide3);
        AhoyOnboarderCard sampleSlide4 = new AhoyOnboarderCard("", "", R.drawable.slide4);

        // The first two arguments are -1, the value of MATCH_PARENT in Android layout params, and
        // the rest are zero, so each slide image is sized to fill its card.
        sampleSlide1.setIconLayoutParams(-1, -1, 0, 0, 0, 0);
        sampleSlide2.setIconLayoutParams(-1, -1, 0, 0, 0, 0);
        sampleSlide3.setIconLayoutParams(-1, -1, 0, 0, 0, 0);
        sampleSlide4.setIconLayoutParams(-1, -1, 0, 0, 0, 0);

        sampleSlide1.setBackgroundColor(R.color.black_transparent);
        sampleSlide2.setBackgroundColor(R.color.black_transparent);
        sampleSlide3.setBackgroundColor(R.color.black_transparent);
        sampleSlide4.setBackgroundColor(R.color.black_transparent);

        List<AhoyOnboarderCard> pages = new ArrayList<>();

        // The first slide is added only on Android 6.0 and later while the app cannot yet draw
        // over other apps. Otherwise the guide starts at the second slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                pages.add(sampleSlide1);
            }
        }

        pages.add(sampleSlide2);

        pages.add(sampleSlide3);

        pages.add(sampleSlide4);

        // Title and description colours are set on each page actually added, whether there are
        // three or four.
        for (AhoyOnboarderCard page : pages) {
            page.setTitleColor(R.color.white);
            page.setDescriptionColor(R.color.grey_200);
        }

        setFinishButtonTitle(getResources().getString(R.string.start_app));

        showNavigationControls(true);

        setGradientBackground();

        // The rounded finish button style is applied only on Jelly Bean and later; older versions
        // keep the library's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setFinishButtonDrawableStyle(ContextCompat.getDrawable(this, R.drawable.rounded_button));
        }

        setOnboardPages(pages);
    }
}
