package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backends: one local HTTP server for api/v1 (yapi-2.appspot.com), ytapi
 * (music-api.example) and the www.youtube.com watch_videos redirect, answering from the made-up
 * catalogue stubs/catalogue.json (or the system property backend.catalogue).
 * Run: java backend.BackendServer [port]; the app is pointed at it with -Dbackend.url=http://127.0.0.1:port.
 */
public class BackendServer {

    static final int PAGE = 5;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String WATCH = "https://www.youtube.com/watch?v=", CHANNEL = "https://www.youtube.com/channel/",
            PLAYLIST = "https://www.youtube.com/playlist?list=";
    /** A 1x1 PNG, served for every image url. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    static Catalogue cat;
    /** Base of the image urls, this server's own /img/. */
    static String img;
    /** Playlists made by watch_videos, kept in memory: id to video ids. */
    static final Map<String, List<String>> made = new ConcurrentHashMap<>();

    static class Catalogue { List<Channel> channels; List<Video> videos; List<Playlist> playlists; List<Section> sections; }
    static class Channel { String id, title, description; long subscribers; }
    static class Video { String id, title, channel, date; long duration, views; List<String> regions; }
    static class Playlist { String id, title, channel; List<String> videos; }
    static class Section { String id, channel; List<String> playlists; }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening on http://127.0.0.1:" + port + " (run the app with -Dbackend.url=http://127.0.0.1:" + port + ")");
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns the bound port. */
    public static int start(int port) throws IOException {
        cat = GSON.fromJson(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.catalogue", "stubs/catalogue.json"))),
                StandardCharsets.UTF_8), Catalogue.class);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int bound = server.getAddress().getPort();
        img = "http://127.0.0.1:" + bound + "/img/";
        return bound;
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? null : dec(part.substring(eq + 1)));
            }
        }
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.equals("/watch_videos")) {
                // Unknown ids are dropped, as a playlist can only hold videos that exist.
                List<String> ids = Arrays.stream(need(q, "video_ids").split(",")).filter(id -> find(id) != null).collect(Collectors.toList());
                String id = "TL" + Integer.toHexString(String.join(",", ids).hashCode());
                made.put(id, ids);
                ex.getResponseHeaders().set("Location", "/playlist?list=" + id);
                code = 302;
                body = new byte[0];
            } else if (path.equals("/playlist")) {
                body = json(playlistInfo(need(q, "list"), 0));
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = PNG;
            } else if (path.equals("/api/v1") || path.equals("/ytapi")) {
                if (q.get("token") == null || q.get("token").isEmpty()) throw new Fail(401, "missing token");
                body = json(path.equals("/api/v1") ? api(q) : ytapi(q));
            } else {
                throw new Fail(404, "no route " + path);
            }
        } catch (Fail f) {
            code = f.code;
            body = json(m("error", m("code", f.code, "message", f.getMessage())));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** api/v1: the route is the parameter without a value (search, playlist, channel, or a named list). */
    static Object api(Map<String, String> q) {
        int from = page(q.get("nextPage"));
        if (q.containsKey("search")) {
            String query = need(q, "query"), filter = need(q, "contentFilters");
            if (filter.equals("videos")) return paged(m("searchString", query), "relatedItems", "nextPageUrl", search(query), from, BackendServer::stream);
            if (filter.equals("playlists")) {
                List<Playlist> found = cat.playlists.stream().filter(p -> matches(p.title, p.channel, query)).collect(Collectors.toList());
                return paged(m("searchString", query), "relatedItems", "nextPageUrl", found, from, BackendServer::playlistItem);
            }
            throw new Fail(400, "contentFilters must be videos or playlists");
        }
        if (q.containsKey("playlist")) return playlistInfo(idOf(need(q, "url")), from);
        if (q.containsKey("channel")) {
            Channel c = channel(idOf(need(q, "url")));
            String chart = need(q, "chart");
            if (!chart.equals("newest") && !chart.equals("top")) throw new Fail(400, "chart must be newest or top");
            Map<String, Object> info = m("id", c.id, "url", CHANNEL + c.id, "name", c.title, "description", c.description,
                    "avatarUrl", img + c.id + "/avatar.png", "bannerUrl", img + c.id + "/banner.png", "subscriberCount", c.subscribers);
            return paged(info, "relatedItems", "nextPageUrl", sorted(uploads(c.id), chart.equals("top") ? "views" : "date"), from, BackendServer::stream);
        }
        // Named lists for fetchItems.
        if (q.containsKey("trending")) return paged(m("name", "trending"), "relatedItems", "nextPageUrl", sorted(cat.videos, "views"), from, BackendServer::stream);
        if (q.containsKey("latest")) return paged(m("name", "latest"), "relatedItems", "nextPageUrl", sorted(cat.videos, "date"), from, BackendServer::stream);
        throw new Fail(404, "unknown api/v1 request");
    }

    /** ytapi: answers in the shapes of the YouTube Data API v3 list responses. */
    static Object ytapi(Map<String, String> q) {
        int from = page(q.get("pageToken"));
        String method = need(q, "method");
        switch (method) {
            case "search":
                // Search answers with kind youtube#videoListResponse and full video resources,
                // whereas the YouTube Data API's search.list answers youtube#searchListResponse,
                // whose items are search results with an id object.
                return paged(m("kind", "youtube#videoListResponse"), "items", "nextPageToken", search(need(q, "query")), from, BackendServer::video);
            case "listVideos":
                return paged(m("kind", "youtube#videoListResponse"), "items", "nextPageToken",
                        ids(need(q, "videoId")).stream().map(BackendServer::find).filter(v -> v != null).collect(Collectors.toList()), from, BackendServer::video);
            case "searchRelatedVideos": {
                // The same channel first, then the rest by views.
                Video seed = known(idOf(need(q, "videoId")));
                List<Video> related = sorted(cat.videos, "views").stream().filter(v -> v != seed)
                        .sorted(Comparator.comparing((Video v) -> !v.channel.equals(seed.channel))).collect(Collectors.toList());
                return paged(m("kind", "youtube#videoListResponse"), "items", "nextPageToken", related, from, BackendServer::video);
            }
            case "listChannels":
                return m("kind", "youtube#channelListResponse", "items",
                        ids(need(q, "channelId")).stream().filter(id -> channelOrNull(id) != null).map(id -> channelModel(channel(id))).collect(Collectors.toList()));
            case "searchPopularChannelVideos":
                return paged(m("kind", "youtube#videoListResponse"), "items", "nextPageToken", sorted(uploads(channel(need(q, "channelId")).id), "views"), from, BackendServer::video);
            case "listChannelSections": {
                String channelId = need(q, "channelId");
                return m("kind", "youtube#channelSectionListResponse", "items", cat.sections.stream().filter(s -> s.channel.equals(channelId))
                        .map(s -> m("kind", "youtube#channelSection", "id", s.id, "snippet", m("channelId", s.channel, "type", "multiplePlaylists"),
                                "contentDetails", m("playlists", s.playlists))).collect(Collectors.toList()));
            }
            case "listPlaylists":
                return m("kind", "youtube#playlistListResponse", "items", ids(need(q, "playlistId")).stream()
                        .map(id -> cat.playlists.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null))
                        .filter(p -> p != null).map(BackendServer::playlistModel).collect(Collectors.toList()));
            case "listPlaylistVideos":
                // Playlist contents come back as youtube#video items in a video list, whereas the
                // YouTube Data API's playlistItems.list answers youtube#playlistItemListResponse
                // with playlistItem resources.
                return paged(m("kind", "youtube#videoListResponse"), "items", "nextPageToken", playlistVideos(idOf(need(q, "playlistId"))), from, BackendServer::video);
            case "listPopularVideos": {
                String region = need(q, "regionCode").toUpperCase(Locale.ROOT);
                return paged(m("kind", "youtube#videoListResponse"), "items", "nextPageToken",
                        sorted(cat.videos, "views").stream().filter(v -> v.regions.contains(region)).collect(Collectors.toList()), from, BackendServer::video);
            }
            case "searchPlaylists": {
                String query = need(q, "query");
                return paged(m("kind", "youtube#playlistListResponse"), "items", "nextPageToken",
                        cat.playlists.stream().filter(p -> matches(p.title, p.channel, query)).collect(Collectors.toList()), from, BackendServer::playlistModel);
            }
            default:
                throw new Fail(400, "unknown method " + method);
        }
    }

    // ---- catalogue look-ups

    /** Videos whose title or channel title holds the query, ignoring case, most viewed first. */
    static List<Video> search(String query) {
        return sorted(cat.videos, "views").stream().filter(v -> matches(v.title, v.channel, query)).collect(Collectors.toList());
    }

    static boolean matches(String title, String channelId, String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        return title.toLowerCase(Locale.ROOT).contains(needle) || channel(channelId).title.toLowerCase(Locale.ROOT).contains(needle);
    }

    static List<Video> sorted(List<Video> videos, String by) {
        return videos.stream().sorted(by.equals("views") ? Comparator.comparingLong((Video v) -> -v.views)
                : Comparator.comparing((Video v) -> v.date).reversed()).collect(Collectors.toList());
    }

    static List<Video> uploads(String channelId) {
        return cat.videos.stream().filter(v -> v.channel.equals(channelId)).collect(Collectors.toList());
    }

    /** A catalogue playlist, a watch_videos one (TL...) or a channel's uploads (UU...), newest first. */
    static List<Video> playlistVideos(String id) {
        if (made.containsKey(id)) return made.get(id).stream().map(BackendServer::find).collect(Collectors.toList());
        if (id.startsWith("UU")) return sorted(uploads(channel("UC" + id.substring(2)).id), "date");
        return playlist(id).videos.stream().map(BackendServer::find).collect(Collectors.toList());
    }

    static Map<String, Object> playlistInfo(String id, int from) {
        List<Video> videos = playlistVideos(id);
        Playlist p = cat.playlists.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        Map<String, Object> info = m("id", id, "url", PLAYLIST + id, "name", p != null ? p.title : id.startsWith("UU") ? "Uploads" : "Videos",
                "streamCount", (long) videos.size(), "thumbnailUrl", videos.isEmpty() ? null : img + videos.get(0).id + "/hqdefault.png");
        if (p != null) {
            info.put("uploaderName", channel(p.channel).title);
            info.put("uploaderUrl", CHANNEL + p.channel);
        }
        return paged(info, "relatedItems", "nextPageUrl", videos, from, BackendServer::stream);
    }

    static Video find(String id) {
        return cat.videos.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
    }

    static Video known(String id) {
        Video v = find(id);
        if (v == null) throw new Fail(404, "no video " + id);
        return v;
    }

    static Channel channelOrNull(String id) {
        return cat.channels.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    static Channel channel(String id) {
        Channel c = channelOrNull(id);
        if (c == null) throw new Fail(404, "no channel " + id);
        return c;
    }

    static Playlist playlist(String id) {
        return cat.playlists.stream().filter(p -> p.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "no playlist " + id));
    }

    // ---- answer shapes

    /** One page of all, under itemsKey, with an opaque token for the next page under tokenKey. */
    static <T> Map<String, Object> paged(Map<String, Object> into, String itemsKey, String tokenKey, List<T> all, int from, Function<T, Object> shape) {
        if (from > all.size()) throw new Fail(400, "page token out of range");
        into.put(itemsKey, all.subList(from, Math.min(from + PAGE, all.size())).stream().map(shape).collect(Collectors.toList()));
        if (from + PAGE < all.size()) {
            into.put(tokenKey, Base64.getUrlEncoder().withoutPadding().encodeToString(("page:" + (from + PAGE)).getBytes(StandardCharsets.UTF_8)));
        }
        if (tokenKey.equals("nextPageToken")) into.put("pageInfo", m("totalResults", all.size(), "resultsPerPage", PAGE));
        return into;
    }

    static int page(String token) {
        if (token == null || token.isEmpty()) return 0;
        try {
            String s = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            if (s.startsWith("page:")) return Integer.parseInt(s.substring(5));
        } catch (IllegalArgumentException ignored) {
        }
        throw new Fail(400, "bad page token");
    }

    /** StreamInfoItem of api/v1 for a video; uploadDate has the fields Gson writes for a Calendar. */
    static Object stream(Video v) {
        LocalDate d = LocalDate.parse(v.date);
        return m("infoType", "STREAM", "serviceId", 0, "streamType", "VIDEO_STREAM", "name", v.title, "url", WATCH + v.id,
                "uploaderName", channel(v.channel).title, "uploaderUrl", CHANNEL + v.channel, "viewCount", v.views, "duration", v.duration,
                "thumbnailUrl", img + v.id + "/hqdefault.png", "textualUploadDate", v.date,
                "uploadDate", m("date", GSON.toJsonTree(new GregorianCalendar(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth())), "isApproximation", false));
    }

    /** StreamInfoItem of api/v1 for a playlist. */
    static Object playlistItem(Playlist p) {
        return m("infoType", "PLAYLIST", "serviceId", 0, "name", p.title, "url", PLAYLIST + p.id, "uploaderName", channel(p.channel).title,
                "thumbnailUrl", img + p.videos.get(0) + "/hqdefault.png", "streamCount", (long) p.videos.size());
    }

    static Object thumbnails(String id) {
        return m("default", m("url", img + id + "/default.png", "width", 120, "height", 90),
                "medium", m("url", img + id + "/mqdefault.png", "width", 320, "height", 180),
                "high", m("url", img + id + "/hqdefault.png", "width", 480, "height", 360));
    }

    static Object video(Video v) {
        return m("kind", "youtube#video", "id", v.id,
                "snippet", m("publishedAt", v.date + "T00:00:00Z", "channelId", v.channel, "channelTitle", channel(v.channel).title,
                        "title", v.title, "thumbnails", thumbnails(v.id)),
                "contentDetails", m("duration", "PT" + v.duration / 60 + "M" + v.duration % 60 + "S"),
                "statistics", m("viewCount", String.valueOf(v.views)));
    }

    static Object playlistModel(Playlist p) {
        return m("kind", "youtube#playlist", "id", p.id,
                "snippet", m("title", p.title, "channelId", p.channel, "channelTitle", channel(p.channel).title, "thumbnails", thumbnails(p.videos.get(0))),
                "contentDetails", m("itemCount", p.videos.size()));
    }

    static Object channelModel(Channel c) {
        return m("kind", "youtube#channel", "id", c.id,
                "snippet", m("title", c.title, "description", c.description, "thumbnails", thumbnails(c.id)),
                "contentDetails", m("relatedPlaylists", m("uploads", "UU" + c.id.substring(2))),
                "statistics", m("subscriberCount", String.valueOf(c.subscribers), "videoCount", String.valueOf(uploads(c.id).size())));
    }

    // ---- small helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static byte[] json(Object o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    static String need(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) throw new Fail(400, "missing " + name);
        return value;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The id at the end of a url (watch?v=ID, playlist?list=ID, channel/ID) or a bare id. */
    static String idOf(String s) {
        return s.substring(Math.max(s.lastIndexOf('='), s.lastIndexOf('/')) + 1);
    }

    static List<String> ids(String commaList) {
        return Arrays.stream(commaList.split(",")).map(BackendServer::idOf).collect(Collectors.toList());
    }
}
