/*
 * Stand-in, not the real services: a small replacement of the app's backend (app.example), the ad server
 * (ads.example), Musement's suggest API and Google's place-details API, none of which can be had here. It
 * does their work from its own data (stubs/backend/data) and its own state in memory: users and tokens,
 * likes, ratings, views, downloads, posts, purchases and ad trackers. Start it alone with
 * `mvn -B -ntp test-compile exec:java -Dexec.mainClass=server.BackendServer -Dexec.classpathScope=test`
 * (port 8080, or -Dexec.args=PORT), or in-process with BackendServer.start(0).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** The settings that point the app at this server, one per host. */
    public static final String[] HOST_SETTINGS = {"host.app.example", "host.ads.example", "host.api.musement.com", "host.maps.googleapis.com"};

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int PAGE_SIZE = 6;

    private final HttpServer http;
    private final String origin;
    private final Path dataDir;
    private final JsonObject data;

    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<Integer, Set<Integer>> podcastLikes = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> podcastRatings = new HashMap<>();
    private final Map<Integer, Integer> locationViews = new HashMap<>();
    private final Map<Integer, Set<Integer>> downloads = new HashMap<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final Map<Integer, Set<Integer>> postLikes = new HashMap<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final Map<Integer, JsonObject> trackers = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;
    private volatile int latency;
    private final java.util.concurrent.atomic.AtomicInteger answering = new java.util.concurrent.atomic.AtomicInteger();

    private BackendServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.origin = "http://127.0.0.1:" + http.getAddress().getPort();
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve("content.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement seed : data.getAsJsonArray("users")) {
            JsonObject user = seed.getAsJsonObject().deepCopy();
            user.addProperty("lang", "en");
            addUser(user);
        }
        for (JsonElement seed : data.getAsJsonArray("posts")) {
            JsonObject post = localize(seed.getAsJsonObject(), "en");
            post.addProperty("id", nextId++);
            post.addProperty("user_id", id(userBy("email", post.remove("author").getAsString()), "id"));
            post.addProperty("thumb", post.get("image").getAsString());
            post.addProperty("video", "");
            post.addProperty("comment", "");
            posts.add(0, post);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the port (0: a free one) with the data of stubs/backend/data. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
    }

    public String origin() {
        return origin;
    }

    public void stop() {
        http.stop(0);
    }

    /** How long each answer takes, as over a mobile network (0 by default). */
    public void setLatency(int milliseconds) {
        latency = milliseconds;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        StringBuilder settings = new StringBuilder();
        for (String setting : HOST_SETTINGS) {
            settings.append(" -D").append(setting).append('=').append(server.origin());
        }
        System.out.println("Backend replacement on " + server.origin() + "; point the app at it with" + settings);
    }

    /* ---------------------------------------------------------------- plumbing */

    private static class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        String token;
        String lang;
    }

    private static class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** How many requests it is answering now. */
    public int answering() {
        return answering.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        answering.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            answering.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Thread.sleep(latency);
            Call call = read(exchange);
            synchronized (this) {
                answer = route(call);
            }
        } catch (Refusal refusal) {
            answer = json(refusal.status, envelope(true, refusal.getMessage(), null));
        } catch (RuntimeException | InterruptedException e) {
            answer = json(500, envelope(true, "server_error", null));
        }
        if (answer.type != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.type);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(answer.body.length));
            exchange.sendResponseHeaders(answer.status, -1);
        } else {
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    private Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        parseForm(exchange.getRequestURI().getRawQuery(), call.query);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), call);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), call.form);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            call.token = authorization.substring(7);
        }
        String language = call.form.get("lang");
        call.lang = language == null || language.isEmpty() ? "en" : language;
        return call;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                call.files.put(name.group(1), bytes);
            } else {
                call.form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static JsonObject envelope(boolean error, String msg, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("msg", msg);
        if (data != null) {
            body.add("data", data);
        }
        return body;
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer ok(JsonElement data) {
        return json(200, envelope(false, "", data));
    }

    private static Answer ok(JsonElement data, String msg) {
        return json(200, envelope(false, msg, data));
    }

    private static Answer invalid(String msg) {
        throw new Refusal(422, msg);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String param(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value.trim();
    }

    /** The content item in the asked language: translated fields picked (English when missing), {host} filled in. */
    private JsonObject localize(JsonObject item, String lang) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonObject() && value.getAsJsonObject().has("en")) {
                JsonObject texts = value.getAsJsonObject();
                value = texts.has(lang) ? texts.get(lang) : texts.get("en");
            } else if (value.isJsonObject()) {
                value = localize(value.getAsJsonObject(), lang);
            } else if (value.isJsonArray()) {
                JsonArray list = new JsonArray();
                for (JsonElement element : value.getAsJsonArray()) {
                    list.add(element.isJsonObject() ? localize(element.getAsJsonObject(), lang) : element);
                }
                value = list;
            }
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                value = new JsonPrimitive(value.getAsString().replace("{host}", origin));
            }
            copy.add(field.getKey(), value);
        }
        return copy;
    }

    private List<JsonObject> items(String key, String lang) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(key)) {
            JsonObject item = localize(element.getAsJsonObject(), lang);
            item.addProperty("lang", lang);
            list.add(item);
        }
        return list;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private static int id(JsonObject item, String key) {
        return item.has(key) && !item.get(key).isJsonNull() ? item.get(key).getAsInt() : 0;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(422, "The value must be a number.");
        }
    }

    /* ---------------------------------------------------------------- users */

    private JsonObject addUser(JsonObject user) {
        user.addProperty("id", nextId++);
        for (String field : new String[]{"first_name", "last_name", "email", "gender", "country_code", "unit", "avatar", "password"}) {
            if (!user.has(field)) {
                user.addProperty(field, "");
            }
        }
        user.add("settings", new JsonObject());
        users.add(user);
        return user;
    }

    private JsonObject userBy(String field, String value) {
        for (JsonObject user : users) {
            if (user.has(field) && !user.get(field).isJsonNull() && user.get(field).getAsString().equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    /** The user of the call's token; 401 when the token is missing or unknown. */
    private JsonObject caller(Call call) {
        JsonObject user = call.token == null ? null : tokens.get(call.token);
        if (user == null) {
            throw new Refusal(401, "Unauthenticated.");
        }
        return user;
    }

    /** The user of the call's token, or null for a call without one; 401 for an unknown token. */
    private JsonObject optionalCaller(Call call) {
        return call.token == null ? null : caller(call);
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("settings");
        copy.remove("provider");
        copy.remove("provider_id");
        return copy;
    }

    private Answer session(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject body = publicUser(user);
        body.addProperty("jwt", token);
        return ok(body);
    }

    private static void checkPassword(String password) {
        if (password.length() < 6 || password.length() > 20) {
            invalid("The password must be between 6 and 20 characters.");
        }
    }

    private void checkEmail(String email, JsonObject self) {
        if (!EMAIL.matcher(email).matches()) {
            invalid("The email must be a valid email address.");
        }
        JsonObject owner = userBy("email", email);
        if (owner != null && owner != self) {
            invalid("The email has already been taken.");
        }
    }

    private boolean usernameTaken(String username, JsonObject self) {
        JsonObject owner = userBy("username", username);
        return owner != null && owner != self;
    }

    private Answer register(Call call) {
        String email = param(call.form, "email");
        checkEmail(email, null);
        checkPassword(param(call.form, "password"));
        JsonObject user = new JsonObject();
        for (String field : new String[]{"first_name", "last_name", "email", "password", "gender", "lang", "country_code"}) {
            user.addProperty(field, param(call.form, field));
        }
        return session(addUser(user));
    }

    private Answer socialRegister(Call call) {
        String provider = param(call.form, "provider");
        String providerId = param(call.form, "provider_id");
        if (!provider.equals("facebook") && !provider.equals("google") || providerId.isEmpty()) {
            invalid("The provider is not supported.");
        }
        for (JsonObject user : users) {
            if (user.has("provider_id") && user.get("provider").getAsString().equals(provider) && user.get("provider_id").getAsString().equals(providerId)) {
                return session(user);
            }
        }
        String email = param(call.form, "email");
        JsonObject user = email.isEmpty() ? null : userBy("email", email);
        if (user == null) {
            user = new JsonObject();
            for (String field : new String[]{"first_name", "last_name", "email", "lang"}) {
                user.addProperty(field, param(call.form, field));
            }
            addUser(user);
        }
        user.addProperty("provider", provider);
        user.addProperty("provider_id", providerId);
        return session(user);
    }

    private Answer updateUser(Call call, JsonObject user) {
        String gender = param(call.form, "gender");
        String unit = param(call.form, "unit");
        if (!gender.equals("M") && !gender.equals("F")) {
            invalid("The gender must be M or F.");
        }
        if (!unit.equals("km") && !unit.equals("mi")) {
            invalid("The unit must be km or mi.");
        }
        String email = param(call.form, "email");
        if (!email.isEmpty()) {
            checkEmail(email, user);
        }
        String username = param(call.form, "username");
        if (!username.isEmpty() && usernameTaken(username, user)) {
            invalid("The username has already been taken.");
        }
        for (String field : new String[]{"first_name", "last_name", "gender", "unit", "country_code", "lang", "email", "username"}) {
            String value = param(call.form, field);
            if (!value.isEmpty() || field.endsWith("_name")) {
                user.addProperty(field, value);
            }
        }
        return ok(publicUser(user));
    }

    private Answer changePassword(Call call, JsonObject user) {
        if (!user.get("password").getAsString().equals(param(call.form, "old_password"))) {
            invalid("The old password is not correct.");
        }
        String password = param(call.form, "password");
        checkPassword(password);
        user.addProperty("password", password);
        return ok(null, "The password has been changed.");
    }

    private Answer forgotPassword(Call call) {
        JsonObject user = userBy("email", param(call.form, "email"));
        if (user == null || param(call.form, "email").isEmpty()) {
            invalid("We can't find a user with that email address.");
        }
        return ok(null, "We have emailed your password reset link.");
    }

    private Answer uploadAvatar(Call call, JsonObject user) {
        byte[] image = call.files.get("avatar");
        if (image == null || image.length == 0) {
            invalid("The avatar must be an image.");
        }
        String name = "avatar-" + id(user, "id") + "-" + nextId++ + ".jpg";
        uploads.put(name, image);
        user.addProperty("avatar", origin + "/files/" + name);
        return ok(publicUser(user));
    }

    private Answer deleteUser(JsonObject user) {
        users.remove(user);
        tokens.values().removeIf(owner -> owner == user);
        return ok(null);
    }

    /* ---------------------------------------------------------------- content */

    private Answer feed(Call call) {
        String since = param(call.form, "last_update");
        JsonObject feed = new JsonObject();
        String[][] kinds = {{"city", "cities"}, {"category", "categories"}, {"location", "locations"}, {"podcast", "podcasts"}};
        for (String[] kind : kinds) {
            List<JsonObject> changed = new ArrayList<>();
            for (JsonObject item : items(kind[1], call.lang)) {
                if (since.isEmpty() || item.get("updated_at").getAsString().compareTo(since) > 0) {
                    changed.add(item);
                }
            }
            feed.add(kind[0], array(changed));
        }
        JsonObject body = envelope(false, "", feed);
        body.addProperty("server_time", now());
        return json(200, body);
    }

    private List<JsonObject> podcastsOf(int locationId, String lang) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject podcast : items("podcasts", lang)) {
            if (id(podcast, "location_id") == locationId) {
                list.add(podcast);
            }
        }
        return list;
    }

    private float rating(int podcastId) {
        Map<Integer, Integer> rates = podcastRatings.getOrDefault(podcastId, new HashMap<>());
        return rates.isEmpty() ? 0 : (float) rates.values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    /** The city's locations with their counts: views, downloads of their podcasts, the mean rating of those rated. */
    private Answer cityLocations(int cityId, String lang) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject location : items("locations", lang)) {
            if (id(location, "city_id") != cityId) {
                continue;
            }
            int downloaded = 0;
            float sum = 0;
            int rated = 0;
            for (JsonObject podcast : podcastsOf(id(location, "id"), lang)) {
                int podcastId = id(podcast, "id");
                for (Set<Integer> userDownloads : downloads.values()) {
                    downloaded += userDownloads.contains(podcastId) ? 1 : 0;
                }
                if (rating(podcastId) > 0) {
                    sum += rating(podcastId);
                    rated++;
                }
            }
            location.addProperty("view", locationViews.getOrDefault(id(location, "id"), 0));
            location.addProperty("download", downloaded);
            location.addProperty("rating", rated == 0 ? 0 : sum / rated);
            list.add(location);
        }
        return ok(array(list));
    }

    private JsonObject likeData(int podcastId, JsonObject user) {
        Set<Integer> likers = podcastLikes.getOrDefault(podcastId, new HashSet<>());
        JsonObject like = new JsonObject();
        like.addProperty("id", podcastId);
        like.addProperty("like_count", likers.size());
        like.addProperty("user_has_like", user != null && likers.contains(id(user, "id")));
        like.addProperty("rating", rating(podcastId));
        return like;
    }

    private JsonObject podcast(int podcastId, String lang) {
        for (JsonObject podcast : items("podcasts", lang)) {
            if (id(podcast, "id") == podcastId) {
                return podcast;
            }
        }
        throw new Refusal(404, "The podcast does not exist.");
    }

    private Answer notifications(String lang) {
        return ok(array(items("notifications", lang)));
    }

    private Answer version(Call call) {
        String version = param(call.form, "version");
        JsonObject release = data.getAsJsonObject("version");
        JsonObject update = new JsonObject();
        update.addProperty("update_available", compareVersions(version, release.get("latest").getAsString()) < 0);
        update.addProperty("backward_compatible", compareVersions(version, release.get("oldest_compatible").getAsString()) >= 0);
        return ok(update);
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length && left[i].matches("\\d+") ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length && right[i].matches("\\d+") ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private Answer freePodcasts(String lang) {
        JsonObject trials = new JsonObject();
        List<JsonObject> free = new ArrayList<>();
        for (JsonObject podcast : items("podcasts", lang)) {
            if (id(podcast, "is_free") == 1) {
                free.add(podcast);
            }
        }
        trials.addProperty("free_podcast_id", free.isEmpty() ? 0 : id(free.get(0), "id"));
        trials.add("podcast", free.isEmpty() ? null : free.get(0));
        trials.add("trial_podcasts", array(free));
        return ok(trials);
    }

    private Answer quiz(String kind, String key, String value, String lang) {
        JsonObject quiz = data.getAsJsonObject("quiz");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : quiz.getAsJsonArray(kind)) {
            JsonObject item = localize(element.getAsJsonObject(), lang);
            if (key == null || item.get(key).getAsString().equalsIgnoreCase(value)) {
                list.add(item);
            }
        }
        return ok(array(list));
    }

    /* ---------------------------------------------------------------- social */

    private JsonObject placeOf(String placeData) {
        try {
            return JsonParser.parseString(placeData).getAsJsonObject().getAsJsonObject("result");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Answer createPost(Call call, JsonObject user) {
        String caption = param(call.form, "caption");
        if (caption.length() < 3 || caption.length() > 320) {
            invalid("The caption must be between 3 and 320 characters.");
        }
        byte[] image = call.files.get("image");
        if (image == null || image.length == 0) {
            invalid("The image is required.");
        }
        JsonObject post = new JsonObject();
        int postId = nextId++;
        uploads.put("post-" + postId + ".jpg", image);
        post.addProperty("id", postId);
        post.addProperty("user_id", id(user, "id"));
        post.addProperty("image", origin + "/files/post-" + postId + ".jpg");
        post.addProperty("thumb", origin + "/files/post-" + postId + ".jpg");
        post.addProperty("video", "");
        post.addProperty("place", param(call.form, "place"));
        post.addProperty("caption", caption);
        post.addProperty("comment", "");
        post.addProperty("created_at", now());
        JsonObject place = placeOf(param(call.form, "data"));
        post.addProperty("place_id", place != null && place.has("place_id") ? place.get("place_id").getAsString() : "");
        post.addProperty("city_id", place != null && place.has("city_id") ? place.get("city_id").getAsInt() : 0);
        posts.add(0, post);
        return ok(null);
    }

    private JsonObject postView(JsonObject post, JsonObject viewer) {
        JsonObject view = post.deepCopy();
        JsonObject author = null;
        for (JsonObject user : users) {
            author = id(user, "id") == id(post, "user_id") ? user : author;
        }
        Set<Integer> likers = postLikes.getOrDefault(id(post, "id"), new HashSet<>());
        view.addProperty("like", likers.size());
        view.addProperty("user_has_like", viewer != null && likers.contains(id(viewer, "id")));
        view.addProperty("username", author == null || !author.has("username") ? "" : author.get("username").getAsString());
        view.addProperty("user_avatar", author == null ? "" : author.get("avatar").getAsString());
        return view;
    }

    private Answer postPage(List<JsonObject> selected, Call call, JsonObject viewer) {
        int page = Math.max(1, call.query.containsKey("page") ? number(call.query.get("page")) : 1);
        int pages = Math.max(1, (selected.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<JsonObject> slice = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(selected.size(), page * PAGE_SIZE); i++) {
            slice.add(postView(selected.get(i), viewer));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total", selected.size());
        pagination.addProperty("count", slice.size());
        pagination.addProperty("per_page", PAGE_SIZE);
        pagination.addProperty("current_page", page);
        pagination.addProperty("total_pages", pages);
        JsonObject meta = new JsonObject();
        meta.add("pagination", pagination);
        JsonObject body = envelope(false, "", array(slice));
        body.add("meta", meta);
        return json(200, body);
    }

    private JsonObject post(int postId) {
        for (JsonObject post : posts) {
            if (id(post, "id") == postId) {
                return post;
            }
        }
        throw new Refusal(404, "The post does not exist.");
    }

    private JsonObject ownPost(int postId, JsonObject user) {
        JsonObject post = post(postId);
        if (id(post, "user_id") != id(user, "id")) {
            throw new Refusal(403, "Only the author can change this post.");
        }
        return post;
    }

    private List<JsonObject> postsWhere(String key, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject post : posts) {
            if (!value.isEmpty() && post.get(key).getAsString().equalsIgnoreCase(value)) {
                list.add(post);
            }
        }
        return list;
    }

    private static int toggle(Map<Integer, Set<Integer>> likes, int itemId, int userId) {
        Set<Integer> likers = likes.computeIfAbsent(itemId, key -> new HashSet<>());
        if (!likers.remove(userId)) {
            likers.add(userId);
        }
        return likers.size();
    }

    /* ---------------------------------------------------------------- purchases */

    private Answer addPurchase(Call call, JsonObject user) {
        String orderId = param(call.form, "order_id");
        if (orderId.isEmpty()) {
            invalid("The order id is required.");
        }
        JsonObject purchase = new JsonObject();
        purchase.addProperty("user_id", id(user, "id"));
        purchase.addProperty("order_id", orderId);
        JsonObject play = placeOf("{\"result\":" + param(call.form, "data") + "}");
        purchase.addProperty("token", play != null && play.has("purchaseToken") ? play.get("purchaseToken").getAsString() : "");
        purchase.addProperty("purchase_duration", number(param(call.form, "purchase_duration")));
        purchase.addProperty("purchase_date", param(call.form, "purchase_date"));
        purchase.addProperty("is_subscription", param(call.form, "is_subscription").equals("1"));
        purchases.removeIf(known -> known.get("order_id").getAsString().equals(orderId));
        purchases.add(purchase);
        return ok(null);
    }

    private Answer fetchPurchases(Call call, JsonObject user) {
        JsonArray asked = JsonParser.parseString(param(call.form, "data").isEmpty() ? "[]" : param(call.form, "data")).getAsJsonArray();
        JsonArray found = new JsonArray();
        for (JsonElement element : asked) {
            JsonObject order = element.getAsJsonObject();
            for (JsonObject purchase : purchases) {
                if (id(purchase, "user_id") == id(user, "id")
                        && purchase.get("order_id").getAsString().equals(order.get("orderId").getAsString())
                        && purchase.get("token").getAsString().equals(order.has("token") ? order.get("token").getAsString() : "")) {
                    JsonObject record = new JsonObject();
                    record.addProperty("order_id", purchase.get("order_id").getAsString());
                    record.addProperty("token", purchase.get("token").getAsString());
                    record.addProperty("purchase_duration", id(purchase, "purchase_duration"));
                    found.add(record);
                }
            }
        }
        return ok(found);
    }

    /* ---------------------------------------------------------------- ads (a plain stand-in of an ad service) */

    private int tracker(int adId, String viewCode, Call call) {
        JsonObject tracker = new JsonObject();
        int trackerId = nextId++;
        tracker.addProperty("ad_id", adId);
        tracker.addProperty("view_code", viewCode);
        tracker.addProperty("token", call.token == null ? "" : call.token);
        tracker.addProperty("clicks", 0);
        trackers.put(trackerId, tracker);
        return trackerId;
    }

    private JsonObject ad(JsonObject source, String prefix, int trackerId) {
        JsonObject ad = new JsonObject();
        for (String field : new String[]{"id", "link", "description", "city_id", "location_id", "banner_format", "video"}) {
            if (source.has(field)) {
                ad.add(field, source.get(field));
            }
        }
        for (String density : new String[]{"mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"}) {
            ad.add(prefix + density, source.get("image"));
        }
        ad.addProperty("tracker_id", trackerId);
        return ad;
    }

    private Answer ads(Call call, String viewKey, int cityId, boolean promo) {
        JsonObject ads = localizedAds(call.lang);
        JsonObject found = new JsonObject();
        // a city's answer is its interstitial and smart banners, and is OK even when it has none
        JsonObject banner = cityId >= 0 ? null : first(ads, promo ? "promos" : "banners", "view", viewKey);
        if (banner != null) {
            found.add("banner", ad(banner, "android_banner_", tracker(id(banner, "id"), viewKey, call)));
        }
        JsonArray smart = new JsonArray();
        if (cityId >= 0) {
            JsonObject interstitial = first(ads, "interstitials", "city_id", String.valueOf(cityId));
            if (interstitial != null) {
                found.add("interstitial", ad(interstitial, "android_inter_", 0));
            }
            for (JsonElement element : ads.getAsJsonArray("smart")) {
                JsonObject item = element.getAsJsonObject();
                if (id(item, "city_id") == cityId) {
                    // like an interstitial, a smart banner gets its tracker when it is seen (banner/view)
                    smart.add(ad(item, "android_smart_", 0));
                }
            }
        }
        found.add("smart", smart);
        JsonObject body = new JsonObject();
        body.addProperty("error", false);
        body.addProperty("status", cityId >= 0 || found.has("banner") ? "OK" : "NO_ADS");
        body.add("data", found);
        return json(200, body);
    }

    private JsonObject localizedAds(String lang) {
        return localize(data.getAsJsonObject("ads"), lang);
    }

    private static JsonObject first(JsonObject ads, String list, String key, String value) {
        for (JsonElement element : ads.getAsJsonArray(list)) {
            JsonObject ad = element.getAsJsonObject();
            if (ad.has(key) && ad.get(key).getAsString().equals(value)) {
                return ad;
            }
        }
        return null;
    }

    private Answer cityInterstitials(Call call) {
        JsonArray list = new JsonArray();
        for (JsonElement element : localizedAds(call.lang).getAsJsonArray("interstitials")) {
            list.add(ad(element.getAsJsonObject(), "android_inter_", 0));
        }
        JsonObject found = new JsonObject();
        found.add("interstitial", list);
        return ok(found);
    }

    private Answer impression(Call call, int adId) {
        JsonObject body = new JsonObject();
        body.addProperty("tracker_id", tracker(adId, param(call.form, "view_code"), call));
        return ok(body);
    }

    private Answer click(int trackerId) {
        JsonObject tracker = trackers.get(trackerId);
        if (tracker == null) {
            throw new Refusal(404, "Unknown tracker.");
        }
        tracker.addProperty("clicks", id(tracker, "clicks") + 1);
        return ok(null);
    }

    /** How often the ad was clicked, over all its trackers. */
    public synchronized int clicksOn(int adId) {
        int clicks = 0;
        for (JsonObject tracker : trackers.values()) {
            clicks += id(tracker, "ad_id") == adId ? id(tracker, "clicks") : 0;
        }
        return clicks;
    }

    /* ---------------------------------------------------------------- outside hosts, files and pages */

    private Answer suggest(String query) {
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("musement")) {
            JsonObject suggestion = localize(element.getAsJsonObject(), "en");
            if (!query.isEmpty() && suggestion.get("title").getAsString().toLowerCase().contains(query.toLowerCase())) {
                found.add(suggestion);
            }
        }
        return json(200, found);
    }

    /**
     * Only the placeid parameter is read; the key and fields parameters are ignored, and the whole
     * stored place is returned. Google's Place Details API also accepts place_id, answers
     * REQUEST_DENIED without a valid key, and limits the result to the requested fields.
     */
    private Answer placeDetails(String placeId) {
        JsonObject body = new JsonObject();
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            // the place's id, or its name as a search field gives it
            if (place.get("place_id").getAsString().equals(placeId) || place.get("name").getAsString().equalsIgnoreCase(placeId)) {
                body.addProperty("status", "OK");
                body.add("result", element);
                return json(200, body);
            }
        }
        body.addProperty("status", "NOT_FOUND");
        return json(200, body);
    }

    private Answer file(String name) throws IOException {
        byte[] bytes = uploads.get(name);
        Path path = dataDir.resolve("files").resolve(name).normalize();
        if (bytes == null && path.startsWith(dataDir.resolve("files")) && Files.isRegularFile(path)) {
            bytes = Files.readAllBytes(path);
        }
        if (bytes == null) {
            return new Answer(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        return new Answer(200, type, bytes);
    }

    private Answer page(String title, List<JsonObject> entries) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(title).append("</h1>");
        for (JsonObject entry : entries) {
            html.append("<h2>").append(entry.get("title").getAsString()).append("</h2>").append(entry.get("description").getAsString());
        }
        return new Answer(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /* ---------------------------------------------------------------- routes */

    private Answer route(Call call) throws IOException {
        String path = call.path;
        Matcher m;
        if (call.method.equals("GET") || call.method.equals("HEAD")) {
            if (path.startsWith("/files/")) {
                return file(path.substring(7));
            }
            if ((m = Pattern.compile("^/api/v2/banner/click/(\\d+)$").matcher(path)).matches()) {
                return click(number(m.group(1)));
            }
            if (path.equals("/api/v3/suggest")) {
                return suggest(param(call.query, "q"));
            }
            if (path.equals("/maps/api/place/details/json")) {
                return placeDetails(param(call.query, "placeid"));
            }
            if ((m = Pattern.compile("^/(\\w\\w)/webview/partner$").matcher(path)).matches()) {
                return page("Partners", items("partners", m.group(1)));
            }
            return new Answer(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        String route = path.startsWith("/api/") ? path.substring(5) : path;
        switch (route) {
            case "v1/user/register":
                return register(call);
            case "v1/user/guestregister": {
                JsonObject guest = new JsonObject();
                guest.addProperty("lang", call.lang);
                return session(addUser(guest));
            }
            case "v1/user/login": {
                JsonObject user = userBy("email", param(call.form, "email"));
                if (user == null || param(call.form, "email").isEmpty() || !user.get("password").getAsString().equals(param(call.form, "password"))) {
                    invalid("These credentials do not match our records.");
                }
                return session(user);
            }
            case "v1/user/socialregister":
                return socialRegister(call);
            case "v1/user":
                return ok(publicUser(caller(call)));
            case "v1/user/update":
                return updateUser(call, caller(call));
            case "v1/user/changepwd":
                return changePassword(call, caller(call));
            case "v1/user/forgot":
                return forgotPassword(call);
            case "v1/user/updateemail": {
                JsonObject user = caller(call);
                String username = param(call.form, "username");
                if (username.length() < 3 || username.length() > 30 || usernameTaken(username, user)) {
                    invalid("The username is not available.");
                }
                user.addProperty("username", username);
                return ok(publicUser(user));
            }
            case "v1/user/uploadavatar":
                return uploadAvatar(call, caller(call));
            case "v1/user/deleteavatar": {
                JsonObject user = caller(call);
                user.addProperty("avatar", "");
                return ok(publicUser(user));
            }
            case "v1/user/setting/update": {
                JsonObject user = caller(call);
                user.getAsJsonObject("settings").addProperty(param(call.form, "domain"), param(call.form, "data"));
                return ok(null);
            }
            case "v1/user/delete":
                return deleteUser(caller(call));
            case "v1/user/tracker":
                caller(call).addProperty("device", param(call.form, "data"));
                return ok(null);
            case "v1/user/updatefcmtoken":
                caller(call).addProperty("fcm_token", param(call.form, "token"));
                return ok(null);
            case "v1/user/podcast/add": {
                int podcastId = id(podcast(number(param(call.form, "data")), call.lang), "id");
                downloads.computeIfAbsent(id(caller(call), "id"), key -> new HashSet<>()).add(podcastId);
                return ok(null);
            }
            case "v1/user/podcast/delete": {
                Set<Integer> own = downloads.computeIfAbsent(id(caller(call), "id"), key -> new HashSet<>());
                for (String podcastId : param(call.form, "data").split(",")) {
                    if (!podcastId.trim().isEmpty()) {
                        own.remove(number(podcastId));
                    }
                }
                return ok(null);
            }
            case "v1/services/version":
                return version(call);
            case "v1/services/source":
                return ok(array(items("referral_options", call.lang)));
            case "v1/feed/news":
                return ok(array(items("news", call.lang)));
            case "v1/user/notificationmessage":
                caller(call);
                return notifications(call.lang);
            case "v1/user/verifyUsername": {
                String username = param(call.form, "username");
                JsonObject body = new JsonObject();
                body.addProperty("error", username.isEmpty() || usernameTaken(username, optionalCaller(call)));
                return json(200, body);
            }
            case "v2/services/setting":
                return ok(array(items("settings", call.lang)));
            case "v2/services/notify/play":
                caller(call).addProperty("review_reminded_at", now());
                return ok(null);
            case "v1/feed":
                return feed(call);
            case "v1/search/location":
                return cityLocations(number(param(call.query, "city_id")), call.lang);
            case "v1/stats/location":
                return cityLocations(number(param(call.form, "city_id")), call.lang);
            case "v1/feed/likespodcast": {
                JsonObject user = optionalCaller(call);
                JsonArray likes = new JsonArray();
                for (JsonObject podcast : podcastsOf(number(param(call.form, "location_id")), call.lang)) {
                    likes.add(likeData(id(podcast, "id"), user));
                }
                return ok(likes);
            }
            case "v1/user/location/view":
                locationViews.merge(number(param(call.form, "data")), 1, Integer::sum);
                return ok(null);
            case "v1/user/podcast/like": {
                int podcastId = id(podcast(number(param(call.form, "data")), call.lang), "id");
                return ok(new JsonPrimitive(toggle(podcastLikes, podcastId, id(caller(call), "id"))));
            }
            case "v1/user/podcast/rate": {
                int podcastId = id(podcast(number(param(call.form, "data")), call.lang), "id");
                int rate = number(param(call.form, "rate"));
                if (rate < 1 || rate > 5) {
                    invalid("The rate must be between 1 and 5.");
                }
                podcastRatings.computeIfAbsent(podcastId, key -> new HashMap<>()).put(id(caller(call), "id"), rate);
                return ok(null);
            }
            case "v1/feed/freepodcast":
                return freePodcasts(call.lang);
            case "v1/user/podcast/addfree": {
                JsonObject podcast = podcast(number(param(call.form, "data")), call.lang);
                if (id(podcast, "is_free") != 1) {
                    invalid("The podcast is not free.");
                }
                downloads.computeIfAbsent(id(caller(call), "id"), key -> new HashSet<>()).add(id(podcast, "id"));
                return ok(podcast);
            }
            case "v1/quiz/country":
                return quiz("countries", null, null, call.lang);
            case "v1/post/create":
                return createPost(call, caller(call));
            case "v2/post":
            case "v2/post/stream":
                return postPage(posts, call, optionalCaller(call));
            case "v2/user/post": {
                JsonObject user = caller(call);
                return postPage(postsWhere("user_id", String.valueOf(id(user, "id"))), call, user);
            }
            case "v2/post/search": {
                JsonObject place = placeOf(param(call.form, "data"));
                List<JsonObject> found = place != null && place.has("place_id")
                        ? postsWhere("place_id", place.get("place_id").getAsString()) : postsWhere("place", param(call.form, "place"));
                return postPage(found, call, optionalCaller(call));
            }
            case "v2/post/userlike": {
                int postId = id(post(number(param(call.form, "data"))), "id");
                return ok(new JsonPrimitive(toggle(postLikes, postId, id(caller(call), "id"))));
            }
            case "v2/user/purchase/add":
                return addPurchase(call, caller(call));
            case "v2/purchase/fetch":
                return fetchPurchases(call, caller(call));
            case "v2/banner/city":
                return cityInterstitials(call);
            default:
                break;
        }
        if ((m = Pattern.compile("^v2/advertiser/city/(\\d+)$").matcher(route)).matches()) {
            List<JsonObject> partners = new ArrayList<>();
            for (JsonObject partner : items("partners", call.lang)) {
                if (id(partner, "city_id") == number(m.group(1))) {
                    partners.add(partner);
                }
            }
            return ok(array(partners));
        }
        if ((m = Pattern.compile("^v1/feed/likespodcast/(\\d+)$").matcher(route)).matches()) {
            JsonArray likes = new JsonArray();
            likes.add(likeData(id(podcast(number(m.group(1)), call.lang), "id"), optionalCaller(call)));
            return ok(likes);
        }
        if ((m = Pattern.compile("^v1/quiz/city/(\\w+)$").matcher(route)).matches()) {
            return quiz("cities", "iso_code", m.group(1), call.lang);
        }
        if ((m = Pattern.compile("^v1/quiz/game/(\\d+)$").matcher(route)).matches()) {
            return quiz("questions", "city_id", m.group(1), call.lang);
        }
        if ((m = Pattern.compile("^v2/post/search/(\\d+)$").matcher(route)).matches()) {
            return postPage(postsWhere("city_id", m.group(1)), call, optionalCaller(call));
        }
        if ((m = Pattern.compile("^v2/post/delete/(\\d+)$").matcher(route)).matches()) {
            posts.remove(ownPost(number(m.group(1)), caller(call)));
            return ok(null);
        }
        if ((m = Pattern.compile("^v2/post/update/(\\d+)$").matcher(route)).matches()) {
            JsonObject post = ownPost(number(m.group(1)), caller(call));
            String caption = param(call.form, "caption");
            if (caption.length() < 3 || caption.length() > 320) {
                invalid("The caption must be between 3 and 320 characters.");
            }
            post.addProperty("caption", caption);
            return ok(null);
        }
        if ((m = Pattern.compile("^v2/post/(\\d+)$").matcher(route)).matches()) {
            return ok(postView(post(number(m.group(1))), optionalCaller(call)));
        }
        if ((m = Pattern.compile("^v2/banner/promo/(\\w+)$").matcher(route)).matches()) {
            return ads(call, m.group(1), -1, true);
        }
        if ((m = Pattern.compile("^v2/banner/city/(\\d+)$").matcher(route)).matches()) {
            return ads(call, "", number(m.group(1)), false);
        }
        if ((m = Pattern.compile("^v2/banner/view/(\\d+)$").matcher(route)).matches()) {
            return impression(call, number(m.group(1)));
        }
        if ((m = Pattern.compile("^v2/banner/(\\w+)$").matcher(route)).matches()) {
            return ads(call, m.group(1), -1, false);
        }
        throw new Refusal(404, "Not found.");
    }
}
