// Stand-in for the onboarding library's activity: a swipeable pager with one page per card and a
// finish button below it. Views are built in code in onCreate, so the setters work after it.
package com.codemybrainsout.onboarder;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AhoyOnboarderActivity extends AppCompatActivity {
    private final List<AhoyOnboarderCard> cards = new ArrayList<AhoyOnboarderCard>();
    private ViewPager pager;
    private PagerAdapter adapter;
    private Button finishButton;

    /** The finish button's action. */
    public abstract void onFinishButtonPressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return cards.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = buildPage(cards.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Rebuild all pages when the card list changes.
                return POSITION_NONE;
            }
        };
        pager.setAdapter(adapter);
        root.addView(pager, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        finishButton = new Button(this);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishButtonPressed();
            }
        });
        root.addView(finishButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private View buildPage(AhoyOnboarderCard card) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        if (card.backgroundColorRes != 0) {
            page.setBackgroundColor(ContextCompat.getColor(this, card.backgroundColorRes));
        }

        ImageView image = new ImageView(this);
        image.setImageResource(card.imageResId);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageParams;
        if (card.imageHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            // Fill the room left by the texts instead of pushing them off the page.
            imageParams = new LinearLayout.LayoutParams(card.imageWidth, 0, 1f);
        } else {
            imageParams = new LinearLayout.LayoutParams(card.imageWidth, card.imageHeight);
        }
        imageParams.setMargins(card.marginLeft, card.marginTop, card.marginRight, card.marginBottom);
        page.addView(image, imageParams);

        page.addView(buildText(card.title, card.titleColorRes, 20f));
        page.addView(buildText(card.description, card.descriptionColorRes, 14f));
        return page;
    }

    private TextView buildText(String text, int colorRes, float sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        if (colorRes != 0) {
            view.setTextColor(ContextCompat.getColor(this, colorRes));
        }
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    /** Sets the finish button's text. */
    public void setFinishButtonTitle(CharSequence text) {
        finishButton.setText(text);
    }

    /** The library's previous and next arrows; the stand-in has none, so this is a no-op. */
    public void showNavigationControls(boolean enabled) {
    }

    /** The library's moving gradient; the stand-in keeps each card's own colour, so this is a no-op. */
    public void setGradientBackground() {
    }

    /** Sets the finish button's background. */
    public void setFinishButtonDrawableStyle(Drawable background) {
        finishButton.setBackground(background);
    }

    /** Sets the cards to show. */
    public void setOnboardPages(List<AhoyOnboarderCard> newCards) {
        cards.clear();
        cards.addAll(newCards);
        adapter.notifyDataSetChanged();
    }
}
