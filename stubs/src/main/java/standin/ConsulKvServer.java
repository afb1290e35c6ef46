package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Consul server, its KV store only, on 127.0.0.1 at the port given as the only
 * argument: GET /v1/kv/{key} (with ?recurse, every key under the prefix; with ?index=N&amp;wait=55s,
 * a blocking query that waits while the store's index is still N), PUT /v1/kv/{key} with the value
 * as body, DELETE /v1/kv/{key}. Every reply carries X-Consul-Index; a GET that matches no key is a
 * 404. Run: mvn -q exec:java -Dexec.mainClass=standin.ConsulKvServer -Dexec.args=8500
 */
public class ConsulKvServer {

    private static final String PREFIX = "/v1/kv/";

    private final Map<String, Map<String, Object>> store = new TreeMap<>();

    private long index = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ConsulKvServer kv = new ConsulKvServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PREFIX, kv::handle);
        server.start();
        System.out.println("Consul KV stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body = "true";
        try {
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    // PUT ignores the query string, so ?flags, ?cas and ?acquire have no effect
                    // and Flags stays 0, unlike Consul, which stores the given flags and with ?cas
                    // writes only when the key's index matches.
                    change(key, read(exchange.getRequestBody()));
                    break;
                case "DELETE":
                    // DELETE ignores ?recurse and removes only the exact key, unlike Consul, which
                    // with ?recurse removes every key under the prefix.
                    change(key, null);
                    break;
                case "GET":
                    List<Map<String, Object>> values = get(key, query.containsKey("recurse"), query.get("index"), query.get("wait"));
                    status = values.isEmpty() ? 404 : 200;
                    body = values.isEmpty() ? "" : new Gson().toJson(values);
                    break;
                default:
                    status = 405;
                    body = "";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = 500;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(currentIndex()));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized long currentIndex() {
        return index;
    }

    /**
     * Writes the value under the key, or removes the key when value is null, and wakes the
     * blocking queries.
     */
    private synchronized void change(String key, byte[] value) {
        index++;
        if (value == null) {
            store.remove(key);
        } else {
            Map<String, Object> entry = new LinkedHashMap<>();
            Map<String, Object> old = store.get(key);
            entry.put("CreateIndex", old == null ? index : old.get("CreateIndex"));
            entry.put("ModifyIndex", index);
            entry.put("LockIndex", 0);
            entry.put("Key", key);
            entry.put("Flags", 0);
            entry.put("Value", Base64.getEncoder().encodeToString(value));
            store.put(key, entry);
        }
        notifyAll();
    }

    private synchronized List<Map<String, Object>> get(String key, boolean recurse, String waitIndex, String wait)
            throws InterruptedException {
        if (waitIndex != null && Long.parseLong(waitIndex) == index) {
            long deadline = System.currentTimeMillis() + millis(wait);
            long waitIndexValue = index;
            for (long left = deadline - System.currentTimeMillis(); index == waitIndexValue && left > 0;
                 left = deadline - System.currentTimeMillis()) {
                wait(left);
            }
        }
        List<Map<String, Object>> values = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : store.entrySet()) {
            if (recurse ? entry.getKey().startsWith(key) : entry.getKey().equals(key)) {
                values.add(entry.getValue());
            }
        }
        return values;
    }

    /**
     * A Consul duration such as 55s, 1m or 500ms; none means no wait.
     */
    private static long millis(String wait) {
        if (wait == null) {
            // A GET with ?index but no wait therefore answers at once, unlike Consul, whose
            // blocking query then waits up to five minutes by default.
            return 0;
        }
        if (wait.endsWith("ms")) {
            return Long.parseLong(wait.substring(0, wait.length() - 2));
        }
        long amount = Long.parseLong(wait.substring(0, wait.length() - 1));
        return wait.endsWith("m") ? amount * 60_000 : amount * 1000;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
