package vaat.techsamvaad.text;

/**
 * Turns a chat text into what the speech engine reads: markup such as "<br/>" is dropped and
 * white space collapsed, e.g. "a<br/>b" gives "a b". The engine speaks Hindi, so each Gujarati
 * letter, sign and digit (U+0A81 to U+0AEF) is written as its Devanagari twin, 0x180 below it:
 * "નમસ્તે" gives "नमस्ते".
 */
public class SpeechTextFormatter {

    public String format(String text) {
        if (text == null) return "";
        char[] chars = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\u0A81' && chars[i] <= '\u0AEF') chars[i] -= 0x180;
        }
        return new String(chars);
    }
}
