package com.norrotec.rplayer.extractors;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PrimeSrcExtractor implements MediaExtractor {
    private final OkHttpClient client;
    private final String mainUrl = System.getProperty("primesrc.base.url", "https://primesrc.me");
    private static final String TAG = "PrimeSrcSmart";
    private Runnable timeoutRunnable;

    public PrimeSrcExtractor() {
        this.client = new OkHttpClient();
    }

    @Override
    public String getName() {
        return "PrimeSrc";
    }

    @Override
    public void extract(String tmdbId, String type, String season, String episode, String year, MediaExtractor.Callback callback) {
        new Thread(() -> {
            try {
                String apiUrl;
                if ("movie".equals(type)) {
                    apiUrl = mainUrl + "/api/v1/s?tmdb=" + tmdbId + "&type=movie";
                } else {
                    apiUrl = mainUrl + "/api/v1/s?tmdb=" + tmdbId + "&season=" + season + "&episode=" + episode
                            + "&type=tv";
                }

                Request request = new Request.Builder().url(apiUrl).build();
                try (Response response = client.newCall(request).execute()) {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    JSONArray servers = json.getJSONArray("servers");
                    tryResolveServers(servers, 0, callback);
                }
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    private void tryResolveServers(JSONArray servers, int index, MediaExtractor.Callback callback) {
        if (index >= servers.length()) {
            callback.onFailure("PrimeSrc: All mirrors failed.");
            return;
        }

        try {
            JSONObject server = servers.getJSONObject(index);
            String name = server.getString("name");
            String key = server.getString("key");

            String redirectUrl = mainUrl + "/api/v1/l?key=" + key;
            Request request = new Request.Builder().url(redirectUrl).build();

            try (Response response = client.newCall(request).execute()) {
                JSONObject json = new JSONObject(response.body().string());
                String link = json.getString("link");

                String result = routeToSubExtractor(link, name);
                if (result != null) {
                    callback.onSuccess(result, link, null);
                } else {
                    tryResolveServers(servers, index + 1, callback);
                }
            }
        } catch (Exception e) {
            tryResolveServers(servers, index + 1, callback);
        }
    }

    private String routeToSubExtractor(String link, String serverName) throws Exception {

        if (link.contains("vidnest.io"))
            return resolveVidnest(link);

        if (link.contains("streamtape.com") || link.contains("streamta.site"))
            return resolveStreamtape(link);

        if (link.contains("voe.sx") || link.contains("walterpretty") || link.contains("mikaylaarealike"))
            return resolveVoe(link);

        if (link.contains("savefiles.com") || link.contains("streamhls.to"))
            return resolveSaveFiles(link);

        if (link.contains("luluvdo.com") || link.contains("luluvid.com"))
            return resolveLuluVdo(link);

        if (link.contains("vidhide") || link.contains("filelions") || link.contains("dinisglows"))
            return resolveVidHide(link);

        return null;
    }

    private String resolveSaveFiles(String url) throws Exception {
        URL urlObj = new URL(url);
        String host = urlObj.getProtocol() + "://" + urlObj.getHost();
        String[] parts = urlObj.getPath().split("/");
        String fileCode = parts[parts.length - 1];

        String embedUrl = host + "/dl?op=embed&file_code=" + fileCode + "&auto=0";
        Document doc = Jsoup.connect(embedUrl).get();

        return findFileInScripts(doc.html());
    }

    private String resolveLuluVdo(String url) throws Exception {
        Document doc = Jsoup.connect(url).get();
        Pattern pattern = Pattern.compile("sources: \\[\\{file:\"(.*?)\"\\}");
        Matcher matcher = pattern.matcher(doc.html());
        return matcher.find() ? matcher.group(1) : null;
    }

    private String resolveVidHide(String url) throws Exception {
        Document doc = Jsoup.connect(url).header("User-Agent", "Mozilla/5.0").get();
        String html = doc.html();

        if (html.contains("eval(function(p,a,c,k,e,d)")) {
            Pattern jsonPattern = Pattern.compile("(eval\\(function\\(p,a,c,k,e,d\\).*?)\\s*</script>");
            Matcher m = jsonPattern.matcher(html);
            if (m.find()) {
                Pattern keys = Pattern.compile("[\"'](hls\\d+)[\"']\\s*:\\s*[\"'](.*?)[\"']");
                Matcher km = keys.matcher(html);
                Map<String, String> map = new HashMap<>();
                while (km.find())
                    map.put(km.group(1), km.group(2));

                String fileCode = map.containsKey("hls4") ? map.get("hls4") : map.get("hls2");
                if (fileCode != null && fileCode.startsWith("/")) {
                    URL urlObj = new URL(url);
                    return urlObj.getProtocol() + "://" + urlObj.getHost() + fileCode;
                }
                return fileCode;
            }
        }
        return null;
    }

    private String resolveVidnest(String url) throws Exception {
        Document doc = Jsoup.connect(url).get();
        return findFileInScripts(doc.html());
    }

    private String resolveStreamtape(String url) throws Exception {
        Document doc = Jsoup.connect(url).get();
        Pattern p = Pattern.compile(
                "document\\.getElementById\\('botlink'\\)\\.innerHTML\\s*=\\s*'([^']+)'\\s*\\+\\s*\\('([^']+)'\\)\\.substring\\(([0-9]+)\\)");
        Matcher m = p.matcher(doc.html());
        if (m.find()) {
            String part1 = m.group(1);
            String part2 = m.group(2);
            int substringVal = Integer.parseInt(m.group(3));
            return "https:" + part1 + part2.substring(substringVal) + "&stream=1";
        }
        return null;
    }

    private String resolveVoe(String url) throws Exception {
        Document doc = Jsoup.connect(url).get();
        Matcher m = Pattern.compile("'hls'\\s*:\\s*'([^']+)'").matcher(doc.html());
        if (m.find())
            return m.group(1);
        m = Pattern.compile("\"source\"\\s*:\\s*\"(https[^\"]+)\"").matcher(doc.html());
        return m.find() ? m.group(1) : null;
    }

    private String findFileInScripts(String html) {
        Matcher m = Pattern.compile("file\\s*:\\s*[\"']([^\"']+)[\"']").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public void destroy() {
    }
}
