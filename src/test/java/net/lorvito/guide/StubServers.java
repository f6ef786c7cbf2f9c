package net.lorvito.guide;

import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;

import org.fusesource.hawtdispatch.transport.TcpTransport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the stand-ins of stubs/ once per JVM (the backend on 127.0.0.1:18080, WeChat's
 * API as https://api.weixin.qq.com on 127.0.0.1:443, mosquitto on 127.0.0.1:1883 with
 * stubs/mosquitto.conf, ended at JVM exit) and reads or changes the stub's state over HTTP, so it works
 * whichever class loader or JVM started them.
 */
public final class StubServers {

    private static final String BASE = "http://127.0.0.1:18080/";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Random RANDOM = new Random();

    /**
     * Starts the backend, the WeChat stand-in and the MQTT broker unless they are listening already (another
     * JVM's are reused, and taken over if that JVM has ended). Call it in @Before.
     */
    public static synchronized void start() {
        try {
            // With jdk.net.hosts.file (see pom.xml) this machine's own name does not resolve: fill the MQTT
            // transport's cache of it, which it looks up before every connect, with the loopback address.
            Field localhost = TcpTransport.class.getDeclaredField("localhost");
            localhost.setAccessible(true);
            localhost.set(null, InetAddress.getLoopbackAddress());
            stub.Stub.startAll();
        } catch (Exception e) {
            throw new IllegalStateException("stubs did not start", e);
        }
    }

    /** The verify code the stub last made (and printed) for phone, or null if none. */
    public static String verifyCode(String phone) {
        return text("GET", "stub/verify_code?phone=" + encode(phone));
    }

    /** Makes the WeChat user of the stub a new one that no backend user has; returns its openid. */
    public static String newWeChatUser() {
        return text("POST", "stub/wechat_user");
    }

    /** A random 11-digit mobile number (starts with 13). */
    public static String randomPhone() {
        return "13" + String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /** Posts {partner, keyValues...} as JSON to /guide/app/url (a url_ string value) as the app does; returns the answer. */
    public static Map<String, Object> post(String url, Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        body.put("partner", "net.lorvito.guide");
        for (int i = 0; i < keyValues.length; i += 2)
            body.put((String) keyValues[i], keyValues[i + 1]);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "guide/app/" + url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                JSON.writeValue(o, body);
            }
            try (InputStream in = c.getInputStream()) {
                return JSON.readValue(in, Map.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers a new user (random phone, area "1", password "secret1", name "Test User") bound to the
     * WeChat id wid (null: none) through the stub's own requests; returns the login fields (uid, topic...).
     */
    public static Map<String, Object> register(String wid) {
        String phone = randomPhone();
        post("get_verify_code", "phone", phone, "area", "1");
        Map<String, Object> r = post("register_user", "area", "1", "phone", phone, "img", "member.png", "password", "secret1",
                "code", verifyCode(phone), "wid", wid, "username", "Test User", "flag", 2);
        if (!Integer.valueOf(0).equals(r.get("code")))
            throw new IllegalStateException("register_user: " + r);
        return r;
    }

    /**
     * Registers a new user and stores its login as a sign-in does (Constents.LOGIN_INFO, RecApp.topic);
     * returns it. Its topic ("guide/" + uid) is where the stub publishes roll-call answers.
     */
    public static LoginModel login() {
        Map<String, Object> r = register(null);
        LoginModel m = new LoginModel();
        m.setBei_date((String) r.get("bei_date"));
        m.setBei_hour((Integer) r.get("bei_hour"));
        m.setBei_min((Integer) r.get("bei_minute"));
        m.setBei_sec((Integer) r.get("bei_second"));
        m.setLo_date((String) r.get("local_date"));
        m.setLo_hour((Integer) r.get("local_hour"));
        m.setLo_min((Integer) r.get("local_minute"));
        m.setLo_sec((Integer) r.get("local_second"));
        m.setName((String) r.get("cname"));
        m.setPhone((String) r.get("phone"));
        m.setUid((String) r.get("uid"));
        m.setUser_name((String) r.get("username"));
        m.setTopic((String) r.get("topic"));
        m.setWifi((String) r.get("wifi"));
        m.setAddr((String) r.get("local_addr"));
        RecApp.instance.preference.put(Constents.LOGIN_INFO, m);
        RecApp.topic = m.getTopic();
        return m;
    }

    /**
     * A group member (gid, e.g. "2001"; see guide_view) answers roll call cid from a tourist's app; the
     * stub publishes {id, mode "2", data total, msg answered} to the guide's topic. Returns the answer.
     */
    public static Map<String, Object> answerCall(String cid, String gid) {
        return post("call_answer", "cid", cid, "gid", gid);
    }

    /**
     * Runs the main looper until condition holds (an AsyncTask's background half runs on a real
     * thread, its onPostExecute on the main looper); fails after 30 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A server on a free port of 127.0.0.1 that answers every request with json (an answer the stub never gives); stop it after use. */
    public static HttpServer answering(String json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    private static String text(String method, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod(method);
            if (c.getResponseCode() != 200)
                return null;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
