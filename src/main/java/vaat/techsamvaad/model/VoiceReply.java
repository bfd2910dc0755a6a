/*
 * Serializable holder of a title, body and extra text. Extra has only a setter, so it is stored
 * and serialized but cannot be read back through this class.
 */
package vaat.techsamvaad.model;

import java.io.Serializable;

public class VoiceReply implements Serializable {

    private String title;

    private String body;
    private String extra;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setExtra(String extra){
        this.extra = extra;
    }

    public void setTitle(String title){
        this.title = title;
    }
}
