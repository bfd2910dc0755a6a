// Stand-in for the onboarding library's card: one page of the guide (title, description, image,
// image size and margins, colours given as colour resource ids; 0 means "not set").
package com.codemybrainsout.onboarder;

public class AhoyOnboarderCard {
    final String title;
    final String description;
    final int imageResId;
    // -1 and -2 mean MATCH_PARENT and WRAP_CONTENT, as in layout params. Margins are in pixels.
    int imageWidth = -2;
    int imageHeight = -2;
    int marginLeft;
    int marginTop;
    int marginRight;
    int marginBottom;
    int backgroundColorRes;
    int titleColorRes;
    int descriptionColorRes;

    public AhoyOnboarderCard(String title, String description, int imageResId) {
        this.title = title;
        this.description = description;
        this.imageResId = imageResId;
    }

    /** Sets the image width, height and its top, left, right and bottom margins. */
    public void setIconLayoutParams(int width, int height, int top, int left, int right, int bottom) {
        imageWidth = width;
        imageHeight = height;
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setBackgroundColor(int colorRes) {
        backgroundColorRes = colorRes;
    }

    public void setTitleColor(int colorRes) {
        titleColorRes = colorRes;
    }

    public void setDescriptionColor(int colorRes) {
        descriptionColorRes = colorRes;
    }
}
