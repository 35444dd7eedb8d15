/*
 * Stand-in for the TMDB v3 API (api.themoviedb.org/3/): the lists, discover (filters, sort), search, trending,
 * genre lists, movie/TV details with append_to_response (credits, similar, videos, images, external_ids),
 * images, seasons and people with their credits, in the app's language where the data file holds a
 * translation. Data: stubs/data/tmdb.json (made-up titles and people). Pages hold 20 results, or the number
 * in the setting stubs.tmdb.page.size. Points tmdb.base.url (and tmdb.media.url, clipart.base.url for the
 * network logos) at itself.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

final class TmdbPart {

    private static final String NOT_FOUND = "{\"success\":false,\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}";

    private final JsonObject data;

    private TmdbPart(JsonObject data) {
        this.data = data;
    }

    static void install(StubServer s) throws IOException {
        TmdbPart part = new TmdbPart(JsonParser.parseString(StubServer.text("tmdb.json")).getAsJsonObject());
        s.handle("/tmdb/3/", part::serve);
        s.handle("/clipart/", ex -> StubServer.reply(ex, 200, "image/png", png()));
        s.point("tmdb.base.url", "/tmdb/3/");
        s.point("tmdb.media.url", "/t/p/");
        s.point("clipart.base.url", "/clipart/");
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        // Only the api_key query parameter is accepted, so a request that authenticates with a
        // bearer token in the Authorization header gets 401 here, unlike TMDB, which accepts
        // either form.
        if (q.getOrDefault("api_key", "").isEmpty()) {
            StubServer.reply(ex, 401, "application/json", "{\"success\":false,\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\"}");
            return;
        }
        List<String> p = Arrays.asList(ex.getRequestURI().getPath().substring("/tmdb/3/".length()).split("/"));
        JsonElement body;
        try {
            body = route(p, q);
        } catch (NumberFormatException e) {
            body = null;
        }
        if (body == null) {
            StubServer.reply(ex, 404, "application/json", NOT_FOUND);
        } else {
            StubServer.reply(ex, 200, "application/json;charset=utf-8", body.toString());
        }
    }

    private JsonElement route(List<String> p, Map<String, String> q) {
        String lang = q.getOrDefault("language", "en-US");
        String a = p.get(0);
        String b = p.size() > 1 ? p.get(1) : "";
        if (p.size() == 2 && (a.equals("movie") || a.equals("tv")) && !b.matches("\\d+")) {
            return list(a, b, q, lang);
        }
        if (p.size() == 2 && a.equals("discover")) return page(discover(b, q), q, b, lang);
        if (p.size() == 2 && a.equals("search")) return page(search(b, q), q, b, lang);
        if (p.size() == 3 && a.equals("trending")) return trending(b, q, lang);
        if (p.size() == 3 && a.equals("genre") && p.get(2).equals("list") && data.getAsJsonObject("genres").has(b)) {
            JsonObject o = new JsonObject();
            o.add("genres", data.getAsJsonObject("genres").get(b));
            return o;
        }
        if ((a.equals("movie") || a.equals("tv") || a.equals("person")) && p.size() >= 2) {
            JsonObject item = byId(a.equals("person") ? "people" : section(a), Integer.parseInt(b));
            if (item == null) return null;
            if (p.size() == 2) return details(a, item, q.get("append_to_response"), lang);
            if (a.equals("tv") && p.get(2).equals("season") && p.size() == 4) return season(item, Integer.parseInt(p.get(3)), lang);
            if (p.size() == 3) return append(a, item, p.get(2), lang);
        }
        return null;
    }

    // --- Lists, discover, search, trending ---

    private JsonElement list(String type, String name, Map<String, String> q, String lang) {
        List<JsonObject> items = all(section(type));
        items.removeIf(o -> o.get("adult").getAsBoolean());
        switch (name) {
            case "top_rated":
                items.removeIf(o -> o.get("vote_count").getAsInt() == 0);
                return page(sorted(items, "vote_average", true), q, type, lang);
            case "now_playing": case "upcoming": case "airing_today": case "on_the_air":
                items.removeIf(o -> !contains(o.getAsJsonArray("lists"), name));
                return page(sorted(items, "popularity", true), q, type, lang);
            default: return null;
        }
    }

    private List<JsonObject> discover(String type, Map<String, String> q) {
        List<JsonObject> items = all(section(type));
        List<Predicate<JsonObject>> tests = new ArrayList<>();
        tests.add(o -> "true".equals(q.get("include_adult")) || !o.get("adult").getAsBoolean());
        tests.add(o -> ids(o, "genre_ids", q.get("with_genres")));
        tests.add(o -> q.get("without_genres") == null || !anyOf(o.getAsJsonArray("genre_ids"), q.get("without_genres")));
        tests.add(o -> ids(o, "keyword_ids", q.get("with_keywords")));
        tests.add(o -> ids(o, "networks", q.get("with_networks")));
        tests.add(o -> codes(o.getAsJsonArray("origin_country"), q.get("with_origin_country")));
        tests.add(o -> codes(single(o.get("original_language")), q.get("with_original_language")));
        items.removeIf(o -> !tests.stream().allMatch(t -> t.test(o)));
        String[] sort = q.getOrDefault("sort_by", "popularity.desc").split("\\.");
        return sorted(items, sort[0], sort.length < 2 || !sort[1].equals("asc"));
    }

    private List<JsonObject> search(String type, Map<String, String> q) {
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return new ArrayList<>();
        String field = type.equals("movie") ? "title" : "name";
        String date = type.equals("movie") ? "release_date" : "first_air_date";
        String year = q.get(type.equals("movie") ? "primary_release_year" : "first_air_date_year");
        List<JsonObject> items = all(section(type));
        items.removeIf(o -> !o.get(field).getAsString().toLowerCase(Locale.ROOT).contains(query)
                || (o.get("adult").getAsBoolean() && !"true".equals(q.get("include_adult")))
                || (year != null && !o.get(date).getAsString().startsWith(year)));
        return sorted(items, "popularity", true);
    }

    private JsonElement trending(String type, Map<String, String> q, String lang) {
        // Only tv and person are served, and the time window in the third path segment is ignored,
        // so day and week give the same list; TMDB also serves movie and all trending, and ranks
        // by the window.
        if (!type.equals("tv") && !type.equals("person")) return null;
        List<JsonObject> items = all(type.equals("tv") ? "tv" : "people");
        items.removeIf(o -> o.has("adult") && o.get("adult").getAsBoolean());
        return page(sorted(items, "popularity", true), q, type, lang);
    }

    /** One page of results in TMDB's paged shape; past the last page the results are empty. */
    private JsonObject page(List<JsonObject> items, Map<String, String> q, String type, String lang) {
        int size = Integer.getInteger("stubs.tmdb.page.size", 20);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
            results.add(summary(items.get(i), type, lang));
        }
        // Only results and total_pages are sent, whereas TMDB's paged responses also carry page
        // and total_results.
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("total_pages", Math.max(1, (items.size() + size - 1) / size));
        return o;
    }

    // --- Details ---

    private JsonObject details(String type, JsonObject item, String append, String lang) {
        JsonObject o = summary(item, type, lang);
        // Person details add only place_of_birth to the id, name and profile_path of the summary,
        // whereas TMDB's person details also give biography, birthday and more.
        if (type.equals("person")) {
            o.add("place_of_birth", item.get("place_of_birth"));
        } else {
            JsonArray genres = new JsonArray();
            for (JsonElement g : data.getAsJsonObject("genres").getAsJsonArray(type)) {
                if (contains(item.getAsJsonArray("genre_ids"), g.getAsJsonObject().get("id").getAsString())) genres.add(g);
            }
            o.add("genres", genres);
            for (String k : new String[] {"runtime", "budget", "revenue", "imdb_id", "episode_run_time", "type"}) {
                if (item.has(k)) o.add(k, item.get(k));
            }
            o.add("status", item.get("status"));
            o.add("tagline", item.get("tagline"));
            if (type.equals("tv")) tvDetails(o, item, lang);
        }
        if (append != null) {
            for (String part : append.split(",")) {
                JsonElement extra = append(type, item, part.trim(), lang);
                if (extra != null) o.add(part.trim(), extra);
            }
        }
        return o;
    }

    private void tvDetails(JsonObject o, JsonObject item, String lang) {
        JsonArray seasons = new JsonArray();
        int episodes = 0;
        int count = 0;
        for (JsonElement e : item.getAsJsonArray("seasons")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject summary = translated(s, lang, "name", "overview");
            summary.remove("episodes");
            seasons.add(summary);
            if (s.get("season_number").getAsInt() > 0) {
                count++;
                episodes += s.getAsJsonArray("episodes").size();
            }
        }
        o.add("seasons", seasons);
        o.addProperty("number_of_seasons", count);
        o.addProperty("number_of_episodes", episodes);
    }

    private JsonElement append(String type, JsonObject item, String part, String lang) {
        int id = item.get("id").getAsInt();
        switch (part) {
            // Each cast entry is only the person's summary, with no character or order, and no
            // crew list is sent, unlike TMDB's credits, which hold both cast and crew.
            case "credits": {
                JsonObject credits = new JsonObject();
                JsonArray cast = new JsonArray();
                for (JsonElement c : item.getAsJsonArray("cast")) cast.add(summary(byId("people", c.getAsInt()), "person", lang));
                credits.add("cast", cast);
                return credits;
            }
            case "similar": {
                Set<String> genres = new HashSet<>();
                item.getAsJsonArray("genre_ids").forEach(g -> genres.add(g.getAsString()));
                List<JsonObject> items = all(section(type));
                items.removeIf(o -> o.get("id").getAsInt() == id || o.get("adult").getAsBoolean()
                        || o.getAsJsonArray("genre_ids").asList().stream().noneMatch(g -> genres.contains(g.getAsString())));
                return page(sorted(items, "popularity", true), Map.of(), type, lang);
            }
            case "videos": {
                JsonObject o = new JsonObject();
                o.add("results", item.get("videos"));
                return o;
            }
            case "images": return item.get("images");
            case "external_ids": return item.get("external_ids");
            // Only a cast list is built, in descending popularity, whereas TMDB's movie_credits
            // and tv_credits also carry a crew list and the character played.
            case "movie_credits": case "tv_credits": {
                String kind = part.equals("movie_credits") ? "movie" : "tv";
                JsonArray cast = new JsonArray();
                for (JsonObject title : sorted(all(section(kind)), "popularity", true)) {
                    if (contains(title.getAsJsonArray("cast"), String.valueOf(id))) cast.add(summary(title, kind, lang));
                }
                JsonObject o = new JsonObject();
                o.add("cast", cast);
                return o;
            }
            default: return null;
        }
    }

    private JsonObject season(JsonObject show, int number, String lang) {
        for (JsonElement e : show.getAsJsonArray("seasons")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("season_number").getAsInt() != number) continue;
            JsonObject o = translated(s, lang, "name", "overview");
            JsonArray episodes = new JsonArray();
            for (JsonElement ep : s.getAsJsonArray("episodes")) episodes.add(translated(ep.getAsJsonObject(), lang, "name", "overview"));
            o.add("episodes", episodes);
            return o;
        }
        return null;
    }

    // --- Item shapes ---

    /** The list shape of a title or person, in the requested language. */
    private JsonObject summary(JsonObject item, String type, String lang) {
        // List entries carry fewer fields than TMDB's results, which also give genre_ids,
        // popularity, vote_count and original_language, among others.
        JsonObject o = new JsonObject();
        o.add("id", item.get("id"));
        if (type.equals("person")) {
            for (String k : new String[] {"name", "profile_path"}) o.add(k, item.get(k));
        } else {
            String title = type.equals("movie") ? "title" : "name";
            JsonObject t = translated(item, lang, title, "overview");
            o.add(title, t.get(title));
            o.add("overview", t.get("overview"));
            for (String k : new String[] {"poster_path", "backdrop_path", "vote_average", "adult",
                    type.equals("movie") ? "release_date" : "first_air_date"}) {
                o.add(k, item.get(k));
            }
        }
        return o;
    }

    /**
     * A copy of the object without its translations, with the given fields in the language: as stored for
     * English, from the translation when there is one, else the name kept and the overview empty, as TMDB does.
     */
    private static JsonObject translated(JsonObject item, String lang, String name, String text) {
        JsonObject o = item.deepCopy();
        o.remove("translations");
        if (lang.length() < 2 || lang.startsWith("en")) return o;
        JsonObject all = item.has("translations") ? item.getAsJsonObject("translations") : new JsonObject();
        JsonObject t = all.has(lang) ? all.getAsJsonObject(lang) : null;
        if (t == null) {
            for (String code : all.keySet()) if (code.startsWith(lang.substring(0, 2))) t = all.getAsJsonObject(code);
        }
        if (t != null && t.has(name)) o.add(name, t.get(name));
        o.add(text, t != null && t.has(text) ? t.get(text) : new JsonPrimitive(""));
        return o;
    }

    // --- Helpers ---

    private static String section(String type) {
        return type.equals("movie") ? "movies" : "tv";
    }

    private List<JsonObject> all(String section) {
        List<JsonObject> items = new ArrayList<>();
        data.getAsJsonArray(section).forEach(e -> items.add(e.getAsJsonObject()));
        return items;
    }

    private JsonObject byId(String section, int id) {
        for (JsonObject o : all(section)) if (o.get("id").getAsInt() == id) return o;
        return null;
    }

    private static List<JsonObject> sorted(List<JsonObject> items, String key, boolean descending) {
        Comparator<JsonObject> c = Comparator.comparingDouble(o -> o.get(key).getAsDouble());
        items.sort(descending ? c.reversed() : c);
        return items;
    }

    /** TMDB id filters: "a,b" needs all of them, "a|b" any of them; no filter matches everything. */
    private static boolean ids(JsonObject o, String field, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        JsonArray values = o.getAsJsonArray(field);
        if (values == null) return false;
        if (filter.contains("|")) return anyOf(values, filter);
        for (String id : filter.split(",")) if (!contains(values, id.trim())) return false;
        return true;
    }

    private static boolean anyOf(JsonArray values, String filter) {
        for (String id : filter.split("[|,]")) if (contains(values, id.trim())) return true;
        return false;
    }

    private static boolean codes(JsonArray values, String filter) {
        return filter == null || filter.isEmpty() || anyOf(values, filter);
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement v : values) if (v.getAsString().equalsIgnoreCase(value)) return true;
        return false;
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}
