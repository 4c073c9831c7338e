// Stand-in for the VK API and its OAuth sign-in page, for tests and starts on this machine: a small
// HTTP server on a loopback port over vk-data.json (one signed-in user, friends, groups, tracks
// with genres, wall posts). Each answer is computed from the data and the request, in the API's
// own shapes; a missing or unknown access_token gets error 5. It also serves each track's file.
package vkstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkServer {
    private final HttpServer server;
    private final JSONObject data;
    private final JSONObject user;

    /**
     * Listens on the loopback port (0: a free one) until stop().
     */
    public VkServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(read(VkServer.class.getResourceAsStream("/vk-data.json")), StandardCharsets.UTF_8));
        user = data.getJSONObject("user");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/method/", this::method);
        server.createContext("/authorize", this::authorize);
        server.createContext("/audio/", this::audio);
        server.start();
    }

    /**
     * The server's address; the API is at address() + "method/", the sign-in page at
     * address() + "authorize".
     */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void method(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        JSONObject answer = new JSONObject();
        try {
            boolean signedIn = user.getString("token").equals(params.get("access_token"));
            Object response = signedIn ? response(name, params) : null;
            if (response != null) {
                answer.put("response", response);
            } else {
                answer.put("error", new JSONObject()
                        .put("error_code", signedIn ? 3 : 5)
                        .put("error_msg", signedIn ? "Unknown method passed." : "User authorization failed: invalid access_token."));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The answer of one method, or null for a method it does not know.
     */
    private Object response(String name, Map<String, String> params) throws JSONException {
        int me = user.getInt("id");
        JSONArray audio = data.getJSONArray("audio");
        JSONArray items = new JSONArray();
        switch (name) {
            case "friends.get":
                items = data.getJSONArray("friends");
                break;
            case "groups.get":
                items = data.getJSONArray("groups");
                break;
            case "audio.get":
                int owner = integer(params, "owner_id", me);
                for (int i = 0; i < audio.length(); i++) {
                    if (audio.getJSONObject(i).getInt("owner_id") == owner) {
                        items.put(track(audio.getJSONObject(i)));
                    }
                }
                break;
            case "audio.getRecommendations":
                // Others' tracks in the genres of the user's own.
                int listener = integer(params, "user_id", me);
                Set<Integer> genres = new HashSet<Integer>();
                for (int i = 0; i < audio.length(); i++) {
                    if (audio.getJSONObject(i).getInt("owner_id") == listener) {
                        genres.add(audio.getJSONObject(i).getInt("genre_id"));
                    }
                }
                for (int i = 0; i < audio.length(); i++) {
                    JSONObject track = audio.getJSONObject(i);
                    if (track.getInt("owner_id") != listener && genres.contains(track.getInt("genre_id"))) {
                        items.put(track(track));
                    }
                }
                break;
            case "audio.search":
                String q = params.getOrDefault("q", "").toLowerCase();
                for (int i = 0; i < audio.length(); i++) {
                    JSONObject track = audio.getJSONObject(i);
                    if ((track.getString("artist") + " " + track.getString("title")).toLowerCase().contains(q)) {
                        items.put(track(track));
                    }
                }
                break;
            case "audio.getPopular":
                // The list itself, not {count, items}; genre 0 is every genre.
                int genre = integer(params, "genre_id", 0);
                for (int i = 0; i < audio.length(); i++) {
                    if (genre == 0 || audio.getJSONObject(i).getInt("genre_id") == genre) {
                        items.put(track(audio.getJSONObject(i)));
                    }
                }
                return page(items, params);
            case "wall.get":
                int wallOwner = integer(params, "owner_id", me);
                JSONArray wall = data.getJSONArray("wall");
                for (int i = 0; i < wall.length(); i++) {
                    JSONObject post = wall.getJSONObject(i);
                    if (post.getInt("owner_id") == wallOwner) {
                        items.put(post(post));
                    }
                }
                break;
            default:
                return null;
        }
        return new JSONObject().put("count", items.length()).put("items", page(items, params));
    }

    /**
     * items from the request's offset on.
     */
    private static JSONArray page(JSONArray items, Map<String, String> params) throws JSONException {
        JSONArray page = new JSONArray();
        // Only offset is read; the VK API's count, which caps each page (wall.get gives 20 by
        // default), is ignored, so every item from the offset on comes back.
        for (int i = integer(params, "offset", 0); i < items.length(); i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private JSONObject track(JSONObject track) throws JSONException {
        return new JSONObject(track.toString()).put("url", address() + "audio/" + track.getInt("id") + ".mp3");
    }

    private JSONObject post(JSONObject post) throws JSONException {
        JSONArray attachments = new JSONArray();
        JSONArray ids = post.getJSONArray("audio");
        for (int a = 0; a < ids.length(); a++) {
            attachments.put(new JSONObject().put("type", "audio").put("audio", track(byId(ids.getInt(a)))));
        }
        return new JSONObject().put("id", post.getInt("id")).put("owner_id", post.getInt("owner_id"))
                .put("from_id", post.getInt("owner_id")).put("text", post.getString("text")).put("attachments", attachments);
    }

    private JSONObject byId(int id) throws JSONException {
        JSONArray audio = data.getJSONArray("audio");
        for (int i = 0; i < audio.length(); i++) {
            if (audio.getJSONObject(i).getInt("id") == id) {
                return audio.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The sign-in page: sends the browser on to redirect_uri with the user's token.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        String redirect = params(exchange).get("redirect_uri");
        if (redirect == null) {
            send(exchange, 400, "redirect_uri is missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // Redirects at once with the one user's token and a fixed expires_in of 86400; VK's
            // real authorize page first shows a sign-in and consent form, and client_id and scope
            // are not read here.
            exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + user.getString("token")
                    + "&expires_in=86400&user_id=" + user.getInt("id"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 302, new byte[0]);
    }

    /**
     * A track's file, /audio/<id>.mp3: its "artist — title" as bytes.
     */
    private void audio(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/audio/".length());
        try {
            JSONObject track = byId(Integer.parseInt(file.replace(".mp3", "")));
            if (track != null) {
                // Answers with UTF-8 text rather than the MP3 audio VK's track URLs serve.
                send(exchange, 200, (track.getString("artist") + " — " + track.getString("title")).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (NumberFormatException | JSONException e) {
        }
        send(exchange, 404, new byte[0]);
    }

    private static int integer(Map<String, String> params, String name, int otherwise) {
        return params.containsKey(name) ? Integer.parseInt(params.get(name)) : otherwise;
    }

    /**
     * The query's and the form body's parameters.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
