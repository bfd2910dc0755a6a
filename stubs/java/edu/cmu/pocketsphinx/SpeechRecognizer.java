// Stand-in for the PocketSphinx speech recognizer: no engine is built in, so it keeps the searches
// and which one is running, but hears nothing and never calls its listeners (not even on timeout).
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private final List<RecognitionListener> listeners = new ArrayList<RecognitionListener>();
    /** Search name to what it listens for ("keyphrase: ..." or "grammar: " and the grammar's text). */
    private final Map<String, String> searches = new HashMap<String, String>();
    private String currentSearch;

    SpeechRecognizer() {
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        searches.put(name, "keyphrase: " + phrase);
    }

    /** Reads the grammar; like the engine, fails at once when the file cannot be read. */
    public void addGrammarSearch(String name, File grammar) {
        try {
            searches.put(name, "grammar: " + new String(Files.readAllBytes(grammar.toPath()), "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read grammar " + grammar, e);
        }
    }

    /** Starts the named search; returns false when no search of that name was added. */
    public boolean startListening(String searchName) {
        if (!searches.containsKey(searchName)) {
            return false;
        }
        currentSearch = searchName;
        return true;
    }

    public boolean startListening(String searchName, int timeout) {
        return startListening(searchName);
    }

    /** The search last started, or null when none is running. */
    public String getSearchName() {
        return currentSearch;
    }

    /** Stops the running search; returns true when one was running. */
    public boolean stop() {
        boolean wasRunning = currentSearch != null;
        currentSearch = null;
        return wasRunning;
    }

    public void cancel() {
        currentSearch = null;
    }

    public void shutdown() {
        currentSearch = null;
        listeners.clear();
    }
}
