// Stand-in for the app's servers, for this machine only: the "simple" API (8082), the "melon" API and
// its chat socket (8081), the "cayir" room socket (8083) and the profile image host (served on 8082).
// Users, tokens, profiles, photos, places, favourites, feedback and notifications are kept in
// memory; every answer is computed from the requests that came before it. All three ports speak TLS only,
// with the self-signed key for 127.0.0.1 that the build makes (stub-tls.p12, which the tests trust).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoWSD;

public class StubServer extends NanoWSD {
    static final int PAGE_SIZE = 10;
    static final String[][] PLACES = {{"34", "Istanbul"}, {"06", "Ankara"}, {"35", "Izmir"}, {"16", "Bursa"}};
    static final String[] PROFILE_FIELDS = {"bio", "gender", "looking_for_male", "looking_for_female", "place",
            "looking_for_age_start", "looking_for_age_end", "birth_date", "gcm_reg_id"};

    public static class Account {
        String password, token;
        public final Map<String, String> gcmIds = new HashMap<>();
    }

    public static class Profile {
        final String username;
        public final Map<String, String> fields = new HashMap<>();
        public String lastSeen;
        byte[] photo;
        final Set<String> favorites = new LinkedHashSet<>();
        final List<JsonObject> notifications = new ArrayList<>();

        Profile(String username) {
            this.username = username;
        }
    }

    public static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> melonTokens = new HashMap<>();
    static final Map<String, String> simpleTokens = new HashMap<>();
    public static final Map<String, Profile> profiles = new LinkedHashMap<>();
    public static final List<String> feedback = new ArrayList<>();
    static final Map<String, List<ChatSocket>> sockets = new HashMap<>();
    private static boolean started = false;

    public StubServer(int port) {
        super("127.0.0.1", port);
    }

    public static synchronized void startAll() throws IOException {
        if (started)
            return;
        SSLServerSocketFactory tls = makeSSLSocketFactory("/stub-tls.p12", "stubserver".toCharArray());
        for (int port : new int[]{8081, 8082, 8083}) {
            StubServer server = new StubServer(port);
            server.makeSecure(tls, null);
            server.start(0, true);
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("Servers' stand-in on 127.0.0.1:8081, 8082 and 8083; Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            String contentType = String.valueOf(session.getHeaders().get("content-type"));
            if (contentType.startsWith("multipart/form-data")) {
                parts = multipart(session, "--" + contentType.replaceAll(".*boundary=", ""));
                for (Map.Entry<String, byte[]> part : parts.entrySet())
                    p.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            } else {
                if (session.getMethod() == Method.POST)
                    session.parseBody(new HashMap<String, String>());
                p = session.getParms();
            }
            String[] path = session.getUri().split("/");
            synchronized (StubServer.class) {
                if (session.getUri().startsWith("/apps/"))
                    return image(path[path.length - 1]);
                String host = "https://" + session.getHeaders().get("host");
                int at = path.length > 4 ? 4 : 3;
                Object answer = answer(path[at], path.length > at + 1 ? path[at + 1] : "", p, parts.get("photo"), host);
                return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
    }

    // NanoHTTPD keeps a file part without a Content-Type as text, which spoils a photo: the body is split here
    private static Map<String, byte[]> multipart(IHTTPSession session, String boundary) throws IOException {
        byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headerEnd, 0)));
            if (name.find())
                parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private Response image(String file) {
        Profile profile = profiles.get(file.replaceAll("\\.jpg$", ""));
        if (profile == null || profile.photo == null)
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no photo");
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(profile.photo), profile.photo.length);
    }

    private Object answer(String action, String arg, Map<String, String> p, byte[] photo, String host) throws IOException {
        String me = simpleTokens.get(p.get("token"));
        Profile mine = me == null ? null : profiles.get(me);
        Profile other = profiles.get(p.get("favorited_username"));
        switch (action) {
            case "create_user": {
                String username = p.get("username");
                if (username == null || username.isEmpty() || accounts.containsKey(username))
                    return error("username_not_available");
                Account account = new Account();
                account.password = p.get("password");
                account.token = UUID.randomUUID().toString();
                accounts.put(username, account);
                melonTokens.put(account.token, username);
                return object("token", account.token);
            }
            case "get_user_token": {
                Account account = accounts.get(p.get("username"));
                if (account == null || !account.password.equals(p.get("password")))
                    return error("wrong_username_or_password");
                return object("token", account.token);
            }
            case "update_gcm_id_with_namespace": {
                Account account = accounts.get(melonTokens.get(p.get("token")));
                if (account == null)
                    return error("invalid_token");
                account.gcmIds.put(p.get("namespace"), p.get("gcm_reg_id"));
                return success(true);
            }
            case "melon_signin": {
                String username = melonTokens.get(p.get("melon_token"));
                if (username == null)
                    return error("invalid_token");
                if (!profiles.containsKey(username))
                    profiles.put(username, new Profile(username));
                String token = UUID.randomUUID().toString();
                simpleTokens.put(token, username);
                return object("token", token);
            }
            case "get_places": {
                JsonArray places = new JsonArray();
                for (String[] place : PLACES) {
                    JsonObject jo = new JsonObject();
                    jo.addProperty("Code", place[0]);
                    jo.addProperty("Name", place[1]);
                    places.add(jo);
                }
                return places;
            }
            case "get_profile_info":
                return profiles.containsKey(arg) ? describe(profiles.get(arg), host, "profile") : error("no_profile");
            case "latest_profiles":
                return page(latestFirst(), p, host);
            case "search_profiles": {
                List<Profile> found = new ArrayList<>();
                for (Profile profile : latestFirst())
                    if (matches(profile, p))
                        found.add(profile);
                return page(found, p, host);
            }
            case "search_profile_with_username": {
                List<Profile> found = new ArrayList<>();
                for (Profile profile : latestFirst())
                    if (profile.username.toLowerCase().contains(String.valueOf(p.get("username")).toLowerCase()))
                        found.add(profile);
                return page(found, p, host);
            }
            case "feedback_add": {
                String text = p.get("text");
                if (text == null || text.trim().isEmpty())
                    return success(false);
                feedback.add(me + ": " + text);
                return success(true);
            }
        }
        if (mine == null)
            return error("invalid_token");
        switch (action) {
            case "profile_update":
                for (String field : PROFILE_FIELDS)
                    if (p.containsKey(field))
                        mine.fields.put(field, p.get(field));
                return success(true);
            case "profile_photo_update":
                if (photo == null)
                    return error("no_photo");
                mine.photo = photo;
                return success(true);
            case "update_last_seen":
                mine.lastSeen = now();
                if (p.containsKey("gcm_reg_id"))
                    mine.fields.put("gcm_reg_id", p.get("gcm_reg_id"));
                return success(true);
            case "delete_profile":
                profiles.remove(me);
                simpleTokens.values().removeAll(Collections.singleton(me));
                for (Profile profile : profiles.values())
                    profile.favorites.remove(me);
                return success(true);
            case "favorite_add":
                if (other == null)
                    return success(false);
                if (mine.favorites.add(other.username) && other != mine) {
                    JsonObject notification = new JsonObject();
                    notification.addProperty("text", me + " added you to favorites.");
                    notification.addProperty("click_type", "profile");
                    notification.addProperty("click_value", me);
                    notification.addProperty("created_at", now());
                    other.notifications.add(0, notification);
                }
                return success(true);
            case "favorite_delete":
                return success(mine.favorites.remove(p.get("favorited_username")));
            case "is_favorited": {
                JsonObject jo = new JsonObject();
                jo.addProperty("is_favorited", mine.favorites.contains(p.get("favorited_username")));
                return jo;
            }
            case "favorite_list": {
                List<Profile> found = new ArrayList<>();
                for (String username : mine.favorites)
                    if (profiles.containsKey(username))
                        found.add(profiles.get(username));
                return list(found, host);
            }
            case "favorited_me_list": {
                List<Profile> found = new ArrayList<>();
                for (Profile profile : profiles.values())
                    if (profile.favorites.contains(me))
                        found.add(profile);
                return list(found, host);
            }
            case "notification_list": {
                JsonArray notifications = new JsonArray();
                for (JsonObject notification : mine.notifications)
                    notifications.add(notification);
                return notifications;
            }
        }
        return error("unknown_api");
    }

    private static boolean matches(Profile profile, Map<String, String> p) {
        for (String field : new String[]{"gender", "looking_for_male", "looking_for_female", "place"})
            if (p.containsKey(field) && !p.get(field).equals(profile.fields.get(field)))
                return false;
        String birthDate = profile.fields.get("birth_date");
        if (p.containsKey("birth_date_start") && (birthDate == null || birthDate.compareTo(p.get("birth_date_start")) < 0))
            return false;
        if (p.containsKey("birth_date_end") && (birthDate == null || birthDate.compareTo(p.get("birth_date_end")) > 0))
            return false;
        if (p.containsKey("looking_for_age")) {
            int age = Integer.parseInt(p.get("looking_for_age"));
            String start = profile.fields.get("looking_for_age_start"), end = profile.fields.get("looking_for_age_end");
            if ((start != null && age < Integer.parseInt(start)) || (end != null && age > Integer.parseInt(end)))
                return false;
        }
        return true;
    }

    private static List<Profile> latestFirst() {
        List<Profile> latest = new ArrayList<>(profiles.values());
        Collections.reverse(latest);
        return latest;
    }

    private static JsonArray page(List<Profile> found, Map<String, String> p, String host) {
        int offset = Math.min(Integer.parseInt(p.containsKey("offset") ? p.get("offset") : "0"), found.size());
        return list(found.subList(offset, Math.min(offset + PAGE_SIZE, found.size())), host);
    }

    private static JsonArray list(List<Profile> found, String host) {
        JsonArray array = new JsonArray();
        for (Profile profile : found)
            array.add(describe(profile, host, "profile_50"));
        return array;
    }

    private static JsonObject describe(Profile profile, String host, String imageFolder) {
        JsonObject jo = new JsonObject();
        jo.addProperty("username", profile.username);
        for (String field : new String[]{"bio", "gender", "birth_date"})
            jo.addProperty(field, profile.fields.containsKey(field) ? profile.fields.get(field) : "");
        String place = "";
        for (String[] known : PLACES)
            if (known[0].equals(profile.fields.get("place")))
                place = known[1];
        jo.addProperty("place", place);
        jo.addProperty("photo", profile.photo == null ? "" : host + "/apps/halbersimple_muslim/images/" + imageFolder + "/" + profile.username + ".jpg");
        return jo;
    }

    private static JsonObject object(String key, String value) {
        JsonObject jo = new JsonObject();
        jo.addProperty(key, value);
        return jo;
    }

    private static JsonObject error(String error) {
        return object("error", error);
    }

    private static JsonObject success(boolean success) {
        JsonObject jo = new JsonObject();
        jo.addProperty("success", success);
        return jo;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new ChatSocket(handshake);
    }

    // one user's socket: to a user on /chatsocket, or into a room with ?room=
    static class ChatSocket extends WebSocket {
        final String username, key;

        ChatSocket(IHTTPSession handshake) {
            super(handshake);
            synchronized (StubServer.class) {
                username = melonTokens.get(handshake.getParms().get("token"));
            }
            String room = handshake.getParms().get("room");
            key = room != null ? "#" + room : "@" + username;
        }

        @Override
        protected void onOpen() {
            if (username == null) {
                try {
                    close(WebSocketFrame.CloseCode.PolicyViolation, "invalid_token", false);
                } catch (IOException ignored) {
                }
                return;
            }
            synchronized (StubServer.class) {
                if (!sockets.containsKey(key))
                    sockets.put(key, new ArrayList<ChatSocket>());
                sockets.get(key).add(this);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            JsonObject in = JsonParser.parseString(frame.getTextPayload()).getAsJsonObject();
            JsonObject out = in.deepCopy();
            out.addProperty("from", username);
            List<ChatSocket> to;
            synchronized (StubServer.class) {
                List<ChatSocket> found = sockets.get(key.startsWith("#") ? key : "@" + in.get("to").getAsString());
                to = found == null ? new ArrayList<ChatSocket>() : new ArrayList<>(found);
            }
            for (ChatSocket socket : to) {
                try {
                    if (socket != this)
                        socket.send(out.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            synchronized (StubServer.class) {
                if (sockets.containsKey(key))
                    sockets.get(key).remove(this);
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
