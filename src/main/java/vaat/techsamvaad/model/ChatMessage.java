/*
 * Holds one chat row: what was said and by whom, optional display, spoken and sub texts, an icon
 * name, an animation, link-card fields and an action code. String fields start as empty strings,
 * so a getter returns "" rather than null unless a setter was passed null.
 */
package vaat.techsamvaad.model;

import android.view.animation.Animation;

public class ChatMessage {

    private String text = "";

    private String displayText = "";

    private String spokenText = "";

    private String subText = "";

    /**
     * Defaults to false, so a new message counts as the user's until set otherwise.
     */
    private boolean fromBot;
    /**
     * Has no default and stays null until set.
     */
    private Animation animation;

    private String iconName = "";

    /**
     * A link card: its page, picture, title and description. An empty url means a plain message.
     */
    private String url = "";
    private String imageUrl = "";
    private String title = "";
    private String description = "";

    /**
     * 0, the default, means neither action; ContactCallListener sets 1 or 2 from its actionMode.
     */
    private int action = 0; // 1: call, 2: SMS

    public String getIconName() {
        return iconName;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setFromBot(boolean value) { this.fromBot = value; }

    public void setText(String value) { this.text = value; }
    public boolean isFromBot() { return this.fromBot; }
    public String getText() { return this.text; }

    public void setSpokenText(String spokenText) {
        this.spokenText = spokenText;
    }

    public String getSpokenText() {
        return spokenText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public int getAction() {
        return action;
    }

    public String getSubText() {
        return subText;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
