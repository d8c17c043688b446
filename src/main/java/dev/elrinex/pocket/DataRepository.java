/*
 * Builds the widget's data as one JSON object. refresh fetches the site's widget JSON, adds the
 * current weather for the next race's coordinates, stamps it, and writes it to widget.json. load
 * reads that file back, else the bundled snapshot. next, nextSession, standings, weatherLabel and
 * the other helpers read fields out of either result, and each falls back to an empty value or a
 * fixed label when a field is missing.
 */
package dev.elrinex.pocket;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/** The widget's data: the site's races and standings plus the weather, cached in the files dir. */
final class DataRepository {
    private DataRepository() {}
    /**
     * The one cache file refresh writes and load reads; each refresh overwrites it whole.
     */
    private static File cache(Context context) { return new File(context.getFilesDir(), "widget.json"); }
    /** The cache written by refresh, else the bundled snapshot, so a new install still shows a race. */
    static JSONObject load(Context context) {
        // A missing, unreadable or malformed cache falls through to the snapshot in the same way.
        try (InputStream stream = new FileInputStream(cache(context))) { return new JSONObject(read(stream)); } catch (Exception missing) {}
        // With no usable snapshot either, callers get an empty object, and the helpers below treat
        // every field of it as absent.
        try (InputStream stream = context.getAssets().open("snapshot.json")) { return new JSONObject(read(stream)); } catch (Exception exception) { return new JSONObject(); }
    }
    /** A site failure throws so the job retries; a weather failure only leaves "weather" out. */
    static JSONObject refresh(Context context) throws Exception {
        // A site fetch or parse failure throws here, before anything is written, so the previous
        // cache stays in place.
        JSONObject data = new JSONObject(get(MainActivity.SITE + "/api/widget.json")), race = next(data);
        // With no upcoming race, next returns an empty object and getDouble throws; the catch then
        // drops the weather just as it does for a network failure.
        try { data.put("weather", new JSONObject(get("https://api.open-meteo.com/v1/forecast?latitude=" + race.getDouble("latitude") + "&longitude=" + race.getDouble("longitude") + "&current=temperature_2m,weather_code&timeformat=unixtime"))); } catch (Exception ignored) {}
        data.put("source", "live").put("fetchedAt", Instant.now().toString());
        try (OutputStream output = new FileOutputStream(cache(context))) { output.write(data.toString().getBytes(StandardCharsets.UTF_8)); }
        return data;
    }
    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
        // getInputStream throws for an error status such as 404, so a missing site file ends
        // refresh with an exception.
        try (InputStream stream = connection.getInputStream()) { return read(stream); } finally { connection.disconnect(); }
    }
    /**
     * An unparseable or empty date gives 0, which never counts as later than now, so such a
     * session is skipped.
     */
    static long millis(String value) { try { return Instant.parse(value).toEpochMilli(); } catch (Exception exception) { return 0; } }
    static JSONObject next(JSONObject data) {
        JSONArray races = data.optJSONArray("races");
        // Picks the first race in array order that still has a session ahead, not the earliest by
        // date.
        for (int i = 0; races != null && i < races.length(); i++) if (nextSession(races.optJSONObject(i)) != null) return races.optJSONObject(i);
        return new JSONObject();
    }
    static JSONObject nextSession(JSONObject race) {
        JSONArray sessions = race == null ? null : race.optJSONArray("sessions"); long now = System.currentTimeMillis();
        // Returns the first session in array order that starts after the current device time, or
        // null if there is none.
        for (int i = 0; sessions != null && i < sessions.length(); i++) { JSONObject session = sessions.optJSONObject(i); if (session != null && millis(session.optString("startDate")) > now) return session; }
        return null;
    }
    static JSONArray standings(JSONObject drivers) { JSONArray standings = drivers == null ? null : drivers.optJSONArray("standings"); return standings == null ? new JSONArray() : standings; }
    static String favorite(Context context) { return context.getSharedPreferences("elrinex", Context.MODE_PRIVATE).getString("favorite", ""); }
    static String sessionName(JSONObject session) { return session == null ? "暂无后续赛程" : session.optString("name"); }
    /** WMO weather codes, grouped as the forecast documents them. */
    static String weatherLabel(JSONObject data) {
        JSONObject weather = data.optJSONObject("weather"), current = weather == null ? null : weather.optJSONObject("current");
        if (current == null || !current.has("weather_code")) return "天气暂不可用";
        int code = current.optInt("weather_code");
        // Each WMO code falls into the first range that contains it. For example, code 61 passes
        // 0, 3, 48 and 57 and stops at 67, giving rain; every code above 86 is a thunderstorm.
        String word = code == 0 ? "晴" : code <= 3 ? "多云" : code <= 48 ? "雾" : code <= 57 ? "毛毛雨" : code <= 67 ? "雨" : code <= 77 ? "雪" : code <= 86 ? "阵雨" : "雷暴";
        // Math.round rounds half up, so 7.6 gives "8°C" and -2.6 gives "-3°C".
        return word + " " + Math.round(current.optDouble("temperature_2m")) + "°C";
    }
    static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) != -1;) output.write(buffer, 0, count);
        // Reads the whole stream into memory and decodes it as UTF-8; the caller closes the
        // stream.
        return output.toString("UTF-8");
    }
}
