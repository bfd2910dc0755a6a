package vaat.techsamvaad.text;

/**
 * Turns a chat text into what the speech engine reads: markup such as "<br/>" is dropped and
 * white space collapsed, e.g. "a<br/>b" gives "a b".
 */
public class SpeechTextFormatter {

    public String format(String text) {
        if (text == null) return "";
        return text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
