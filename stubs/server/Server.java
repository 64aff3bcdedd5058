// Stand-in for the Wanderpost server at https://post.wanderpost.example, which can't be had
// here. It serves the widget and app-version API and the photo, avatar and package files from a
// data folder: data.json (users, posts and the app version offered) beside photos/, avatars/
// and packages/ (a placeholder package, not a real APK). Every answer is computed from that data.
// Run it through ./run, which makes the key stores: java Server.java DATA_DIR KEYSTORE

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class Server {
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Wanderpost stand-in on https://127.0.0.1:443, data " + data);
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean apk = path.startsWith("/packages/");
        if (apk || path.startsWith("/photos/") || path.startsWith("/avatars/")) {
            Path file = data.resolve(path.substring(1));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, apk ? "application/vnd.android.package-archive" : "image/png",
                        Files.readAllBytes(file));
            }
            return;
        }
        Map<String, Object> db = (Map<String, Object>) new Json(Files.readString(data.resolve("data.json"))).value();
        if (path.equals("/api/app/version")) {
            Map<String, Object> app = (Map<String, Object>) db.get("app");
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("versionCode", app.get("versionCode"));
            reply.put("url", "https://post.wanderpost.example/packages/" + app.get("file"));
            send(exchange, 200, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> user = find(db, "users", "token", query(exchange, "token"));
        boolean latest = path.equals("/api/widget/latest");
        if (!latest && !path.equals("/api/widget/random")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (user == null) {
            send(exchange, 401, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Map<String, Object>> posts = new ArrayList<>();
        int unseen = 0;
        for (Object item : (List<?>) db.get("posts")) {
            Map<String, Object> post = (Map<String, Object>) item;
            if (post.get("to").equals(user.get("name"))) {
                posts.add(post);
                if (!Boolean.TRUE.equals(post.get("seen"))) unseen++;
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (posts.isEmpty()) {
            reply.put("empty", true);
        } else if (latest) {
            Map<String, Object> post = posts.get(0);
            for (Map<String, Object> p : posts) {
                if (((Number) p.get("id")).longValue() > ((Number) post.get("id")).longValue()) post = p;
            }
            Map<String, Object> sender = find(db, "users", "name", post.get("by"));
            reply.put("caption", post.get("caption"));
            reply.put("by", post.get("by"));
            reply.put("badges", post.get("badges"));
            reply.put("unseen", unseen);
            reply.put("avatar", sender != null && sender.get("avatar") != null ? "/avatars/" + sender.get("avatar") : "");
            reply.put("toName", user.get("name"));
            reply.put("mailroom", user.get("mailroom"));
            reply.put("scope", user.get("scope"));
            reply.put("photo", "/photos/" + post.get("photo"));
        } else {
            Map<String, Object> post = posts.get(ThreadLocalRandom.current().nextInt(posts.size()));
            reply.put("id", post.get("id"));
            reply.put("photo", "/photos/" + post.get("photo"));
            reply.put("caption", post.get("caption"));
            reply.put("by", post.get("by"));
        }
        send(exchange, 200, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> find(Map<String, Object> db, String list, String key, Object value) {
        for (Object item : (List<?>) db.get(list)) {
            if (value != null && value.equals(((Map<?, ?>) item).get(key))) return (Map<String, Object>) item;
        }
        return null;
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON for data.json and the replies: objects, arrays, strings, numbers, literals. */
    static final class Json {
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    if (skip() == ',') at++;
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') at++;
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    out.append(ch);
                }
                at++;
                return out.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return Long.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char ch : ((String) value).toCharArray()) {
                    if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                    else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
