/*
 * Stand-in for the app's own server and the web services it calls: profile sign-up (/profile),
 * voice query (/query), nearby places (/places), weather (/weather), translation (/translate)
 * and knowledge lookup (/lookup). Plain JDK only; single process, state kept in memory.
 * Every answer is computed from the request and the data file /stubserver/backend-data.txt.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the tab-separated data file once, before the server starts, then serves every path through
 * one handler on the loopback address with four pool threads. The handler merges query-string and
 * form parameters and records them per path for lastRequest. It then dispatches on the exact path
 * to an endpoint that builds its JSON by hand, quoting strings with q. The data lists are only
 * read after loading. The profiles map is the one that endpoints change, hence the synchronized
 * profile, and received is concurrent because handler threads write it. A runtime error in any
 * endpoint becomes a 500 with the no-match body.
 */
public final class BackendServer {
    /**
     * Shared answer for an unknown action, an empty or unmatched query, an unknown path (404) and
     * any endpoint failure (500).
     */
    private static final String NO_MATCH = "{\"success\":0,\"type\":0}";

    private final HttpServer server;
    private final ExecutorService executor;
    /**
     * Each record is a tab-split data line with its kind in field 0; the endpoints read the other
     * fields by fixed index.
     */
    private final List<String[]> queries = new ArrayList<>();
    private final List<String[]> places = new ArrayList<>();
    private final List<String[]> weather = new ArrayList<>();
    private final List<String[]> lookups = new ArrayList<>();
    /**
     * Translation records keyed by field 1, which translate compares with "sl-tl" lowercased; each
     * list is sorted longest source phrase first.
     */
    private final Map<String, List<String[]>> translations = new HashMap<>();
    /** device -> {id, name, dob, mobile} */
    private final Map<String, String[]> profiles = new LinkedHashMap<>();
    /** path -> the parameters of the latest request to it, for tests to look at. */
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();

    /**
     * Data loads before the socket is bound, so a missing or bad data file throws IOException and
     * no server is started.
     */
    private BackendServer(int port) throws IOException {
        loadData();
        // Backlog 0 means the system default; port 0 picks a free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        // The root context receives every path; handle picks the endpoint itself and answers 404
        // for the rest.
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The parameters (query string and form body) of the latest request to path, or null. */
    public Map<String, String> lastRequest(String path) {
        return received.get(path);
    }

    /**
     * Delay 0 closes the server without waiting for exchanges in progress; shutdownNow then
     * interrupts the pool threads.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        // Defaults to port 8321; a non-numeric argument throws NumberFormatException. The process
        // keeps running after main returns because the pool's threads are not daemon threads.
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
        System.out.println("Stand-in backend listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void loadData() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/stubserver/backend-data.txt");
        if (in == null) throw new IOException("resource /stubserver/backend-data.txt not found");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.replace("\r", "");
                if (line.isBlank() || line.startsWith("#")) continue;
                // Limit -1 keeps trailing empty fields, so a record ending in empty columns still
                // has every index the endpoints read.
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                    case "query": queries.add(f); break;
                    case "place": places.add(f); break;
                    case "weather": weather.add(f); break;
                    case "lookup": lookups.add(f); break;
                    // A line whose fields are tr, a pair key K, a phrase and its replacement goes
                    // into the list under K.
                    case "tr": translations.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
                    // An unknown kind aborts loading, and with it the constructor.
                    default: throw new IOException("unknown record kind: " + f[0]);
                }
            }
        }
        // Longest phrase first, so the most specific phrase wins at each position.
        for (List<String[]> t : translations.values())
            t.sort(Comparator.comparingInt((String[] f) -> f[2].length()).reversed());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            // The raw query keeps its %-escapes, so an encoded & (%26) inside a value is not taken
            // as a separator; parseForm decodes each part afterwards.
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                // Body values are merged over query values, so on a POST with ?name=a and body
                // name=b the endpoint sees name=b.
                p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            // Recorded before dispatch, so even a 404 or a failing request shows in lastRequest; a
            // later request to the same path replaces it.
            received.put(ex.getRequestURI().getPath(), p);
            switch (ex.getRequestURI().getPath()) {
                case "/profile": body = profile(p); break;
                case "/query": body = query(p); break;
                case "/places": body = places(p); break;
                case "/weather": body = weather(p); break;
                case "/translate": body = translate(p); break;
                case "/lookup": body = lookup(p); break;
                default: status = 404; body = NO_MATCH;
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught: a data field that does not parse as a number, or a
            // missing index, ends here as a 500.
            status = 500;
            body = NO_MATCH;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, since Gujarati text takes
        // several bytes per character.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized String profile(Map<String, String> p) {
        // All four fields are required; each blank or missing one adds the label at the same index
        // to a single message.
        String[] keys = {"name", "dob", "mobile", "device"};
        String[] labels = {"નામ", "જન્મ તારીખ", "મોબાઇલ નંબર", "ડિવાઇસ"};
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < keys.length; i++)
            if (p.getOrDefault(keys[i], "").trim().isEmpty()) missing.add(labels[i]);
        // Example: name and mobile blank gives the labels at indexes 0 and 2 joined by ", ", then
        // the fixed suffix.
        if (!missing.isEmpty())
            return "{\"success\":0,\"msg\":" + q(String.join(", ", missing) + " દાખલ કરો") + "}";
        String device = p.get("device").trim();
        // Reading the size and putting the entry must happen together; synchronized keeps two new
        // devices from getting the same id.
        String[] prof = profiles.get(device);
        // A known device keeps its id; a new one gets the profile count plus one, so the first
        // device gets "1" and the second "2". Ids stay distinct because entries are never removed.
        String id = prof != null ? prof[0] : String.valueOf(profiles.size() + 1);
        // Values are stored trimmed and replace the earlier profile of the same device.
        prof = new String[]{id, p.get("name").trim(), p.get("dob").trim(), p.get("mobile").trim()};
        profiles.put(device, prof);
        return "{\"success\":1,\"result\":[{\"id\":" + q(prof[0]) + ",\"name\":" + q(prof[1])
                + ",\"dob\":" + q(prof[2]) + ",\"mobile\":" + q(prof[3]) + "}]}";
    }

    private String query(Map<String, String> p) {
        // Only action=getResult is answered.
        if (!"getResult".equals(p.get("action"))) return NO_MATCH;
        // Both the request and each record's phrase go through norm, so differences in case,
        // spacing and Unicode composition do not matter.
        String text = norm(p.getOrDefault("request", ""));
        if (text.isEmpty()) return NO_MATCH;
        List<String[]> best = new ArrayList<>();
        int bestLen = 0;
        // Keeps every record whose phrase occurs inside the request and is as long as the longest
        // such phrase. Example: with phrases "weather" (7) and "weather today" (13), the request
        // "what is the weather today" keeps only the 13-character one.
        for (String[] f : queries) {
            String req = norm(f[2]);
            // Blank phrases are skipped, since every request contains the empty string.
            if (req.isEmpty() || !text.contains(req)) continue;
            // A longer phrase clears the earlier ties; the next line then adds it as the first
            // entry.
            if (req.length() > bestLen) { best.clear(); bestLen = req.length(); }
            if (req.length() == bestLen) best.add(f);
        }
        if (best.isEmpty()) return NO_MATCH;
        // Among tied records the smallest type in field 1 wins, and only records of that type are
        // written.
        int type = Integer.MAX_VALUE;
        for (String[] f : best) type = Math.min(type, Integer.parseInt(f[1]));
        StringBuilder sb = new StringBuilder("{\"success\":1,\"type\":" + type + ",\"result\":[");
        String sep = "";
        for (String[] f : best) {
            if (Integer.parseInt(f[1]) != type) continue;
            sb.append(sep);
            sep = ",";
            // Type 1 writes fields 3 to 6 as id (parsed, so a non-numeric id gives a 500),
            // suggest, action_todo and specify; type 2 writes field 3 as ans; any other type
            // writes field 3 as suggestion.
            if (type == 1) {
                sb.append("{\"id\":").append(Integer.parseInt(f[3])).append(",\"request\":").append(q(f[2]))
                        .append(",\"suggest\":").append(q(f[4])).append(",\"action_todo\":").append(q(f[5]))
                        .append(",\"specify\":").append(q(f[6])).append('}');
            } else if (type == 2) {
                sb.append("{\"ans\":").append(q(f[3])).append('}');
            } else {
                sb.append("{\"suggestion\":").append(q(f[3])).append('}');
            }
        }
        return sb.append("]}").toString();
    }

    private String places(Map<String, String> p) {
        // The location must be "lat,lng"; otherwise loc is null, nothing is searched and the
        // status is ZERO_RESULTS.
        double[] loc = parseLatLng(p.getOrDefault("location", ""));
        // The radius is in metres, and is 5000 when it is absent or not a number.
        double radius = parseDouble(p.get("radius"), 5000);
        // An empty name matches every place, since every string contains the empty string;
        // otherwise it must be a case-insensitive substring of field 1 or field 2.
        String name = p.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        List<double[]> hits = new ArrayList<>(); // {distance, index}
        if (loc != null) {
            for (int i = 0; i < places.size(); i++) {
                String[] f = places.get(i);
                if (!f[1].toLowerCase(Locale.ROOT).contains(name) && !f[2].toLowerCase(Locale.ROOT).contains(name)) continue;
                // Fields 4 and 5 hold the place's latitude and longitude.
                double d = distance(loc[0], loc[1], Double.parseDouble(f[4]), Double.parseDouble(f[5]));
                // The record index is stored as a double beside the distance, so hits can be
                // sorted by distance and still find their record.
                if (d <= radius) hits.add(new double[]{d, i});
            }
        }
        // Nearest first; equal distances keep file order because List.sort is stable.
        hits.sort(Comparator.comparingDouble(h -> h[0]));
        StringBuilder sb = new StringBuilder("{\"results\":[");
        for (int k = 0; k < hits.size(); k++) {
            int i = (int) hits.get(k)[1];
            String[] f = places.get(i);
            if (k > 0) sb.append(',');
            // reference is "place-" and the record's 1-based position among place lines, so the
            // third place record gives place-3.
            sb.append("{\"name\":").append(q(f[1])).append(",\"vicinity\":").append(q(f[3]))
                    .append(",\"geometry\":{\"location\":{\"lat\":").append(Double.parseDouble(f[4]))
                    .append(",\"lng\":").append(Double.parseDouble(f[5])).append("}},\"reference\":")
                    .append(q("place-" + (i + 1))).append('}');
        }
        return sb.append("],\"status\":").append(q(hits.isEmpty() ? "ZERO_RESULTS" : "OK")).append('}').toString();
    }

    private String weather(Map<String, String> p) {
        // A missing or unparsable lat or lng leaves the first weather record as the answer.
        double lat = parseDouble(p.get("lat"), Double.NaN), lng = parseDouble(p.get("lng"), Double.NaN);
        // With no weather records in the file, get(0) throws and handle answers 500.
        String[] city = weather.get(0);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            double bestD = Double.MAX_VALUE;
            for (String[] f : weather) {
                double d = distance(lat, lng, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                // Strict < keeps the earlier record on a tie.
                if (d < bestD) { bestD = d; city = f; }
            }
        }
        // English locale fixes the month and weekday abbreviations whatever the default locale is.
        DateTimeFormatter date = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);
        // Uses the current day in the default time zone, so the dates in the answer move with the
        // server's clock.
        LocalDate today = LocalDate.now();
        // Temperatures are parsed and reprinted as integers, which drops spaces and leading zeros;
        // a value that is not an integer gives a 500.
        StringBuilder sb = new StringBuilder("{\"query\":{\"results\":{\"channel\":{\"title\":")
                .append(q("Weather - " + city[1])).append(",\"item\":{\"condition\":{\"date\":")
                .append(q(today.format(date))).append(",\"temp\":").append(q(String.valueOf(Integer.parseInt(city[4].trim()))))
                .append(",\"text\":").append(q(city[5])).append("},\"forecast\":[");
        // Field 6 holds one day per ';'-separated entry as high/low/text, and entry i is dated
        // today plus i; for example "30/22/Sunny;31/23/Cloudy" gives today and tomorrow.
        String[] days = city[6].split(";");
        for (int i = 0; i < days.length; i++) {
            String[] d = days[i].split("/");
            LocalDate when = today.plusDays(i);
            if (i > 0) sb.append(',');
            sb.append("{\"date\":").append(q(when.format(date))).append(",\"day\":").append(q(when.format(day)))
                    .append(",\"high\":").append(q(String.valueOf(Integer.parseInt(d[0].trim()))))
                    .append(",\"low\":").append(q(String.valueOf(Integer.parseInt(d[1].trim()))))
                    .append(",\"text\":").append(q(d[2])).append('}');
        }
        return sb.append("]}}}}}").toString();
    }

    private String translate(Map<String, String> p) {
        String text = p.getOrDefault("q", "");
        // The table is chosen by "sl-tl", trimmed and lowercased; an unknown pair leaves the text
        // unchanged.
        String key = p.getOrDefault("sl", "").trim().toLowerCase(Locale.ROOT) + "-"
                + p.getOrDefault("tl", "").trim().toLowerCase(Locale.ROOT);
        List<String[]> table = translations.getOrDefault(key, List.of());
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            boolean replaced = false;
            // A phrase may start only at the beginning of the text or after a non-word character,
            // and must end at the text end or before one, so only whole words are replaced.
            if (i == 0 || !isWordChar(text.charAt(i - 1))) {
                // Lists are sorted longest first, so the first case-insensitive match is the
                // longest phrase at this position.
                for (String[] f : table) {
                    int end = i + f[2].length();
                    if (end <= text.length() && text.regionMatches(true, i, f[2], 0, f[2].length())
                            && (end == text.length() || !isWordChar(text.charAt(end)))) {
                        // Scanning resumes after the phrase, so replacements are never rescanned.
                        // Example: with cat mapped to X, "cat catalog" gives "X catalog", as "cat"
                        // in "catalog" is followed by a word character.
                        out.append(f[3]);
                        i = end;
                        replaced = true;
                        break;
                    }
                }
            }
            // After an unmatched word character, the next position is inside a word and tries no
            // phrases.
            if (!replaced) out.append(text.charAt(i++));
        }
        // Answers with the translation and then the original text, nested three arrays deep.
        return "[[[" + q(out.toString()) + "," + q(text) + "]]]";
    }

    private String lookup(Map<String, String> p) {
        // An empty query gives an empty list, because the loop breaks at once.
        String query = p.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        // The limit defaults to 1 and goes through parseDouble, so "2.9" gives 2 after the cast,
        // and 0 or less gives an empty list.
        int limit = (int) parseDouble(p.get("limit"), 1);
        StringBuilder sb = new StringBuilder("{\"itemListElement\":[");
        int n = 0;
        for (String[] f : lookups) {
            if (query.isEmpty() || n >= limit) break;
            String name = f[1].toLowerCase(Locale.ROOT);
            // Matches when either name contains the other, ignoring case; for example the query
            // "taj mahal agra" matches a record named "Taj Mahal".
            if (!name.contains(query) && !query.contains(name)) continue;
            // n counts the items written: every item but the first gets a leading comma, and the
            // loop stops once limit items are written.
            if (n++ > 0) sb.append(',');
            sb.append("{\"result\":{\"name\":").append(q(f[1])).append(",\"description\":").append(q(f[2]))
                    .append(",\"image\":{\"contentUrl\":").append(q(f[3]))
                    .append("},\"detailedDescription\":{\"articleBody\":").append(q(f[4]))
                    .append(",\"url\":").append(q(f[5])).append("}}}");
        }
        return sb.append("]}").toString();
    }

    // ---------------------------------------------------------------- helpers

    /** JSON string literal with the needed escapes; non-ASCII text is written as is (UTF-8). */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Parses a query string or form body (a=b&c=d, URL-encoded UTF-8). */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        // Empty pieces, such as the one in "a=1&&b=2", are skipped.
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            // Splits at the first '=' only, so "a=b=c" gives key a and value "b=c"; a pair without
            // '=' gets an empty value.
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder turns '+' into a space; a repeated key keeps its last value.
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(k, v); // malformed escape: keep the raw text
            }
        }
        return m;
    }

    /** Trim, lowercase, collapse whitespace (after NFC so equal Gujarati text compares equal). */
    static String norm(String s) {
        // Example: "  Hello \t World " becomes "hello world".
        return Normalizer.normalize(s, Normalizer.Form.NFC).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** Letters, digits, combining marks (Gujarati vowel signs) and joiners belong to a word. */
    private static boolean isWordChar(char c) {
        int t = Character.getType(c);
        // U+200C and U+200D are the zero-width non-joiner and joiner; they count as word
        // characters, so a phrase never matches across them.
        return Character.isLetterOrDigit(c) || t == Character.NON_SPACING_MARK
                || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK
                || c == '\u200c' || c == '\u200d';
    }

    private static double[] parseLatLng(String s) {
        // Exactly one comma is needed: "23.0,72.5" gives {23.0, 72.5}, while "23.0", "23.0," or
        // "1,2,3" gives null, as does a part that is not a number.
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        double lat = parseDouble(parts[0], Double.NaN), lng = parseDouble(parts[1], Double.NaN);
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[]{lat, lng};
    }

    private static double parseDouble(String s, double dflt) {
        // Null, blank or unparsable text gives the default; surrounding spaces are allowed.
        if (s == null || s.isBlank()) return dflt;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Great-circle (haversine) distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // 6371000 is the mean Earth radius in metres, and min(1, …) keeps asin in its domain when
        // rounding pushes a just above 1. Example: one degree of latitude gives about 111195 m.
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
