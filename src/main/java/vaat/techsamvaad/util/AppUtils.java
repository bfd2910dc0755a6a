package vaat.techsamvaad.util;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import vaat.techsamvaad.activity.VaatActivity;

/**
 * Shared settings and helpers. Every server URL is built on serverAddress(), which the system
 * property "vaat.server" sets; it defaults to the server stand-in on this machine.
 */
public class AppUtils {

    public static final String PREFS_NAME = "vaat_prefs";
    public static final String SPEECH_TAG = "speech_tag";
    public static final int REQUEST_PICK_IMAGE = 101;
    public static final String SERVER_PROPERTY = "vaat.server";

    public static String savedName = "";
    public static String photoPath = "";

    public static String serverAddress() {
        return System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8321");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The address that spoken queries are posted to.
     */
    public static String queryUrl() {
        return serverAddress() + "/query";
    }

    public static String buildProfileUrl(String name, String dob, String mobile, String androidId) {
        return serverAddress() + "/profile?name=" + encode(name) + "&dob=" + encode(dob)
                + "&mobile=" + encode(mobile) + "&device=" + encode(androidId);
    }

    public static String buildSearchUrl(String name, double longitude, double latitude) {
        return serverAddress() + "/places?location=" + latitude + "," + longitude
                + "&radius=5000&name=" + encode(name);
    }

    public static String buildLocationQuery(Location location) {
        return serverAddress() + "/weather?lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
    }

    public static String translate(String from, String to, String text) {
        return serverAddress() + "/translate?sl=" + from + "&tl=" + to + "&q=" + encode(text);
    }

    /**
     * The knowledge lookup for a translated text.
     */
    public static String translateResult(String text) {
        return serverAddress() + "/lookup?query=" + encode(text.trim()) + "&limit=1";
    }

    /**
     * Drops punctuation, e.g. "wifi, ચાલુ કરો!" gives "wifi ચાલુ કરો". Gujarati vowel signs are
     * marks, not punctuation, so they stay.
     */
    public static String cleanText(String text) {
        return text.replaceAll("\\p{P}+", " ").trim();
    }

    /**
     * Collapses runs of white space and lowercases Latin letters, so "WiFi   ચાલુ" gives "wifi ચાલુ".
     */
    public static String normalizeText(String text) {
        return text.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Writes Gujarati digits as 0-9, e.g. "૯૮૭" gives "987", for the mobile and date fields.
     */
    public static String formatText(String text) {
        StringBuilder sb = new StringBuilder(text.trim());
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c >= '\u0ae6' && c <= '\u0aef') {
                sb.setCharAt(i, (char) ('0' + (c - '\u0ae6')));
            }
        }
        return sb.toString();
    }

    public static void hideLoading(Context context) {
        if (context instanceof VaatActivity) {
            ((VaatActivity) context).hideLoading();
        }
    }

    public static void restartListening(Context context) {
        if (context instanceof VaatActivity) {
            ((VaatActivity) context).startListening();
        }
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
