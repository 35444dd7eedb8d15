/*
 * Stand-in for the sports endpoint of the app's own server (POST get_sports_db.php {secret, date}, signed by
 * SecurityInterceptor): for a request whose signature checks out, answers {success, data: {matches}}
 * with the matches of the asked date (dd_MM_yyyy). Data: stubs/data/sports-matches.json, where each match
 * starts "starts_in_minutes" from the moment of the request; its start_time is sent as ISO 8601 with the
 * offset of this machine's time zone. Also serves the league and team images that the data file names
 * under /sports/img/.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SportsPart {

    private SportsPart() {
    }

    static void install(StubServer s) {
        s.handle("/get_sports_db.php", ex -> matches(s, ex));
        s.handle("/sports/img/", ex -> image(ex, "sports-matches.json"));
    }

    private static void matches(StubServer s, HttpExchange ex) throws IOException {
        JsonObject request = StubServer.postedJson(ex, true);
        if (request == null) return;
        if (!request.has("secret") || !request.has("date")
                || !request.get("date").getAsString().matches("\\d{2}_\\d{2}_\\d{4}")) {
            StubServer.reply(ex, 400, "application/json", "{\"success\":false,\"message\":\"secret and date (dd_MM_yyyy) required\"}");
            return;
        }
        String date = request.get("date").getAsString();
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("dd_MM_yyyy", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);

        JsonArray matches = new JsonArray();
        String data = StubServer.text("sports-matches.json").replace("{base}", s.url(""));
        for (JsonElement e : JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("matches")) {
            JsonObject match = e.getAsJsonObject();
            Date start = new Date(now + match.remove("starts_in_minutes").getAsLong() * 60_000L);
            if (!day.format(start).equals(date)) continue;
            match.addProperty("start_time", time.format(start));
            matches.add(match);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        JsonObject body = new JsonObject();
        body.add("matches", matches);
        reply.add("data", body);
        StubServer.reply(ex, 200, "application/json", reply.toString());
    }

    /** A 32x32 PNG in a colour made from the path, for paths that the data file names; 404 for others. */
    static void image(HttpExchange ex, String dataFile) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!StubServer.text(dataFile).contains("{base}" + path + "\"")) {
            StubServer.reply(ex, 404, "text/plain", "no such image");
            return;
        }
        StubServer.replyPng(ex, 32, path);
    }
}
