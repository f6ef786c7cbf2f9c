// Stand-in for the app's backend and WeChat's open API, not the real services: starts them on this
// machine with the MQTT broker. Backend: http://127.0.0.1:18080/guide/app/<url_ string> (Backend.java);
// WeChat: https://api.weixin.qq.com (127.0.0.1:443, Weixin.java); broker: mosquitto on 127.0.0.1:1883.
// State is kept in memory, seeded from stubs/data.json. Tests: StubServers.start(); a shell, from the
// project folder: java -cp target/test-classes:<test class path> stub.Stub (stops with Ctrl-C).
package stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Stub {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String DIR = System.getProperty("guide.stubs", "stubs");
    static Map<String, Object> data;

    public static void main(String[] args) throws Exception {
        if (!startAll())
            System.out.println("[stub] port 18080 is taken: a stub is already running");
        System.out.println("[stub] backend http://127.0.0.1:18080/guide/app/, WeChat https://api.weixin.qq.com (127.0.0.1:443), MQTT 127.0.0.1:1883");
    }

    /** Starts the broker (unless one listens on 1883), the backend and the WeChat stand-in; false if the backend's port was taken. */
    public static synchronized boolean startAll() throws Exception {
        startBroker();
        if (data != null)
            return true;
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        } catch (BindException e) {
            return false;
        }
        data = JSON.readValue(new File(DIR, "data.json"), Map.class);
        Backend.init(http);
        http.setExecutor(pool());
        http.start();
        Weixin.start();
        return true;
    }

    static void startBroker() throws Exception {
        if (listening(1883))
            return;
        String bin = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        final Process p = new ProcessBuilder(bin, "-c", new File(DIR, "mosquitto.conf").getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 50 && !listening(1883); i++)
            Thread.sleep(100);
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static ExecutorService pool() {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub");
            t.setDaemon(true);
            return t;
        });
    }

    static Map<String, Object> map(String key) {
        return (Map<String, Object>) data.get(key);
    }

    static List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    static String fileUrl(String name) {
        return name == null || name.startsWith("http") ? name : data.get("files_url") + name;
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static Map<String, Object> answer(int code, String message, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        if (message != null)
            m.put("message", message);
        m.putAll(fields(kv));
        return m;
    }

    static Map<String, Object> fields(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void json(HttpExchange x, Object body) throws IOException {
        send(x, 200, "application/json;charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
