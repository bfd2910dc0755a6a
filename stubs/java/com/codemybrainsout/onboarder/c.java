// Stand-in for the onboarding library's card: one page of the guide (title, description, image,
// image size and margins, colours given as colour resource ids; 0 means "not set").
package com.codemybrainsout.onboarder;

public class c {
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

    public c(String title, String description, int imageResId) {
        this.title = title;
        this.description = description;
        this.imageResId = imageResId;
    }

    /** Sets the image width, height and its left, top, right and bottom margins. */
    public void a(int width, int height, int left, int top, int right, int bottom) {
        imageWidth = width;
        imageHeight = height;
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    /** Sets the background colour. */
    public void c(int colorRes) {
        backgroundColorRes = colorRes;
    }

    /** Sets the title colour. */
    public void a(int colorRes) {
        titleColorRes = colorRes;
    }

    /** Sets the description colour. */
    public void b(int colorRes) {
        descriptionColorRes = colorRes;
    }
}
