// Stand-in for the app's backend (not the real one): POST http://127.0.0.1:18080/guide/app/<url_ string>,
// a JSON map in (RecApp.send_map() plus the caller's fields), a JSON map out with an int "code"
// (0: done; else "message"). "guide_call" first publishes the new call's opening count {id cid-0, mode
// "2", data total, msg "0"} to the guide's topic, so the app's stored count starts again. Also
// "call_answer" {cid, gid}: a group member answers a roll call from a tourist's app; the stub then
// publishes {id, mode "2", data total, msg answered} to the guide's topic.
// GET /guide/files/<name> serves pictures, uploads and tone.wav; /stub/... lets tests read the state.
// Codes: 100 bad request, 101 unknown user, 102 not found, 103 refused (wrong password, too few places,
// answered already). register_user: 104 phone missing, 105 phone already registered, 106 password
// missing, 107 password under 6 characters, 108 user name missing, 109 picture missing, 110 wrong code,
// 111 no code sent to that phone or it expired, 112 WeChat id already registered, 113 area missing,
// 115 unknown user kind (flag).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

import static stub.Stub.answer;
import static stub.Stub.fields;

class Backend {

    static class User {
        String uid, area, phone, password, username, img, wid;
        Map<String, Map<String, Object>> group; // member id -> {id, name, phone, image, flag: still to check}
    }

    static class Call {
        String cid, uid;
        List<Map<String, Object>> members;
        Set<String> answered = new LinkedHashSet<>();
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Object[]> codes = new HashMap<>(); // phone -> {code, sent at}
    static final Map<String, Integer> left = new HashMap<>(); // mid|day|time -> places left
    static final Map<String, Call> calls = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int seq = 5000;
    static BlockingConnection mqtt;

    static void init(HttpServer http) {
        for (Map<String, Object> m : Stub.list("users")) {
            User u = new User();
            u.uid = (String) m.get("uid");
            u.area = (String) m.get("area");
            u.phone = (String) m.get("phone");
            u.password = (String) m.get("password");
            u.username = (String) m.get("username");
            u.img = (String) m.get("img");
            users.put(u.uid, u);
        }
        http.createContext("/guide/app/", x -> {
            String name = x.getRequestURI().getPath().substring("/guide/app/".length());
            Map<String, Object> out;
            try {
                out = name.equals("upload_img") ? upload(x) : request(name, Stub.JSON.readValue(x.getRequestBody(), Map.class));
            } catch (Exception e) {
                e.printStackTrace();
                out = answer(100, "bad request: " + e);
            }
            Stub.json(x, out);
        });
        http.createContext("/guide/files/", Backend::file);
        http.createContext("/stub/", x -> {
            String name = x.getRequestURI().getPath().substring("/stub/".length());
            String out = null;
            synchronized (Backend.class) {
                if (name.equals("verify_code") && codes.containsKey(Stub.query(x).get("phone")))
                    out = (String) codes.get(Stub.query(x).get("phone"))[0];
                else if (name.equals("wechat_user"))
                    out = Weixin.freshUser();
            }
            Stub.send(x, out == null ? 404 : 200, "text/plain;charset=UTF-8", out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8));
        });
    }

    static synchronized Map<String, Object> request(String name, Map<String, Object> in) {
        User u = users.get(s(in, "uid"));
        if (in.containsKey("uid") && u == null)
            return answer(101, "unknown user");
        switch (name) {
        case "ping":
            return answer(0, null);
        case "weixin_data":
            Map<String, Object> w = Stub.map("weixin");
            return answer(0, null, "weixin_id", w.get("app_id"), "weixin_key", w.get("app_key"));
        case "get_verify_code":
            if (empty(s(in, "phone")))
                return answer(104, "phone number missing");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(s(in, "phone"), new Object[] { code, System.currentTimeMillis() });
            System.out.println("[stub] verify code for +" + s(in, "area") + " " + s(in, "phone") + ": " + code);
            return answer(0, "The code was printed on the stub's console (no SMS here)");
        case "set_verify":
            int c = checkCode(in);
            return answer(c, c == 0 ? null : c == 110 ? "wrong code" : "no code was sent to that phone");
        case "register_user":
            return register(in);
        case "wx_login":
            for (User r : users.values())
                if (r.wid != null && r.wid.equals(s(in, "wid")))
                    return login(r);
            return answer(101, "no user has that WeChat id");
        case "user_login":
            for (User r : users.values())
                if (r.phone.equals(s(in, "phone")))
                    return r.password.equals(s(in, "password")) ? login(r) : answer(103, "wrong phone number or password");
            return answer(103, "wrong phone number or password");
        case "get_museum":
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> m : Stub.list("museums"))
                list.add(fields("id", m.get("id"), "name", m.get("name"), "introduction", m.get("introduction"), "image", Stub.fileUrl((String) m.get("image")),
                        "introMusic", Stub.fileUrl((String) m.get("introMusic")), "cname", m.get("cname"), "flag", Stub.fileUrl((String) m.get("flag"))));
            return answer(0, null, "data", list);
        case "view_booking_data":
        case "booking_data":
            return booking(name, in);
        case "view_pay_data":
            Map<String, Object> m = museum(s(in, "mid"));
            return m == null ? answer(102, "no such museum") : answer(0, null, "name", m.get("name"), "cname", m.get("cname"));
        case "guide_view":
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> g : group(u).values())
                rows.add(fields("id", g.get("id"), "name", g.get("name"), "phone", g.get("phone"), "image", Stub.fileUrl((String) g.get("image")), "flag", g.get("flag")));
            return answer(0, null, "data", rows);
        case "guide_req":
            if (in.get("gid") == null) {
                for (Map<String, Object> g : group(u).values())
                    g.put("flag", false);
                return answer(0, null);
            }
            Map<String, Object> g = group(u).get(s(in, "gid"));
            if (g == null)
                return answer(102, "not a member of the group");
            g.put("flag", false);
            return answer(0, null);
        case "guide_call":
            Call call = new Call();
            call.cid = String.valueOf(++seq);
            call.uid = u.uid;
            call.members = new ArrayList<>(group(u).values());
            if (!publish(call))
                return answer(100, "the MQTT broker is not reachable");
            calls.put(call.cid, call);
            return answer(0, null, "cid", call.cid, "total", call.members.size());
        case "call_answer":
            return callAnswer(calls.get(s(in, "cid")), s(in, "gid"));
        case "no_check_user":
            Call nc = calls.get(s(in, "cid"));
            if (nc == null || !nc.uid.equals(u.uid))
                return answer(102, "no such roll call");
            int flag = ((Number) in.get("flag")).intValue();
            if (flag != 1 && flag != 2)
                return answer(100, "flag must be 1 (answered) or 2 (not answered)");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : nc.members)
                if (nc.answered.contains(p.get("id")) == (flag == 1))
                    out.add(fields("username", p.get("name"), "phone", p.get("phone"), "image", Stub.fileUrl((String) p.get("image"))));
            return answer(0, null, "data", out);
        default:
            return answer(102, "no such request: " + name);
        }
    }

    static int checkCode(Map<String, Object> in) {
        Object[] sent = codes.get(s(in, "phone"));
        if (sent == null || System.currentTimeMillis() - (Long) sent[1] > 10 * 60 * 1000)
            return 111;
        return sent[0].equals(s(in, "code")) ? 0 : 110;
    }

    static Map<String, Object> register(Map<String, Object> in) {
        String phone = s(in, "phone"), password = s(in, "password"), wid = s(in, "wid");
        if (empty(phone))
            return answer(104, "phone number missing");
        for (User r : users.values()) {
            if (r.phone.equals(phone))
                return answer(105, "phone number already registered");
            if (!empty(wid) && wid.equals(r.wid))
                return answer(112, "WeChat id already registered");
        }
        if (empty(password))
            return answer(106, "password missing");
        if (password.length() < 6)
            return answer(107, "password under 6 characters");
        if (empty(s(in, "username")))
            return answer(108, "user name missing");
        if (empty(s(in, "img")))
            return answer(109, "picture missing");
        if (empty(s(in, "area")))
            return answer(113, "area missing");
        if (!"1".equals(s(in, "flag")) && !"2".equals(s(in, "flag")))
            return answer(115, "unknown user kind");
        int c = checkCode(in);
        if (c != 0)
            return answer(c, c == 110 ? "wrong code" : "no code was sent to that phone");
        codes.remove(phone);
        User u = new User();
        u.uid = String.valueOf(++seq);
        u.area = s(in, "area");
        u.phone = phone;
        u.password = password;
        u.username = s(in, "username");
        u.img = s(in, "img");
        u.wid = empty(wid) ? null : wid;
        users.put(u.uid, u);
        return login(u);
    }

    /** The login fields; dates are epoch milliseconds as text, times those of Beijing and of the tour's zone. */
    static Map<String, Object> login(User u) {
        Map<String, Object> tour = Stub.map("tour");
        Instant now = Instant.now();
        ZonedDateTime bei = now.atZone(ZoneId.of("Asia/Shanghai")), loc = now.atZone(ZoneId.of((String) tour.get("zone")));
        String date = String.valueOf(now.toEpochMilli());
        return answer(0, null, "tflag", true, "bei_date", date, "bei_hour", bei.getHour(), "bei_minute", bei.getMinute(), "bei_second", bei.getSecond(),
                "local_date", date, "local_hour", loc.getHour(), "local_minute", loc.getMinute(), "local_second", loc.getSecond(),
                "cname", tour.get("cname"), "phone", u.phone, "uid", u.uid, "username", u.username, "topic", "guide/" + u.uid,
                "wifi", tour.get("wifi"), "local_addr", tour.get("local_addr"));
    }

    static Map<String, Object> booking(String name, Map<String, Object> in) {
        Map<String, Object> m = museum(s(in, "mid"));
        if (m == null)
            return answer(102, "no such museum");
        LocalDate day = Instant.ofEpochMilli(Long.parseLong(s(in, "date"))).atZone(ZoneId.of((String) Stub.map("tour").get("zone"))).toLocalDate();
        List<Map<String, Object>> slots = new ArrayList<>();
        for (Map<String, Object> slot : (List<Map<String, Object>>) m.get("slots")) {
            String key = m.get("id") + "|" + day + "|" + slot.get("time");
            int free = left.getOrDefault(key, (Integer) slot.get("num"));
            if (name.equals("view_booking_data"))
                slots.add(fields("time", slot.get("time"), "num", free));
            else if (slot.get("time").equals(s(in, "time"))) {
                int num = ((Number) in.get("num")).intValue();
                if (num < 1)
                    return answer(100, "book at least one place");
                if (num > free)
                    return answer(103, "only " + free + " places left");
                left.put(key, free - num);
                return answer(0, null);
            }
        }
        return name.equals("view_booking_data") ? answer(0, null, "data", slots) : answer(102, "no such time");
    }

    static Map<String, Object> callAnswer(Call call, String gid) {
        if (call == null)
            return answer(102, "no such roll call");
        boolean member = false;
        for (Map<String, Object> p : call.members)
            member |= p.get("id").equals(gid);
        if (!member)
            return answer(102, "not a member of the group");
        if (!call.answered.add(gid))
            return answer(103, "answered already");
        if (!publish(call)) {
            call.answered.remove(gid);
            return answer(100, "the MQTT broker is not reachable");
        }
        return answer(0, null, "total", call.members.size(), "answered", call.answered.size());
    }

    /** Publishes the call's count {id cid-answered, mode "2", data total, msg answered} to the guide's topic. */
    static boolean publish(Call call) {
        String total = String.valueOf(call.members.size()), answered = String.valueOf(call.answered.size());
        try {
            if (mqtt == null || !mqtt.isConnected()) {
                MQTT m = new MQTT();
                m.setHost("127.0.0.1", 1883);
                m.setConnectAttemptsMax(1);
                mqtt = m.blockingConnection();
                mqtt.connect();
            }
            mqtt.publish("guide/" + call.uid, Stub.JSON.writeValueAsBytes(fields("id", call.cid + "-" + answered, "mode", "2", "data", total, "msg", answered)),
                    QoS.AT_LEAST_ONCE, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static Map<String, Object> upload(HttpExchange x) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find())
            return answer(100, "not multipart");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"img\""))
                continue;
            Matcher f = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(part.substring(0, h));
            String ext = f.find() && f.group(1) != null ? f.group(1).toLowerCase() : ".jpg";
            String name;
            synchronized (Backend.class) {
                name = "img" + (++seq) + ext;
                files.put(name, part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
            return answer(0, null, "view", Stub.fileUrl(name), "data", name);
        }
        return answer(100, "no part \"img\"");
    }

    static void file(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/guide/files/".length());
        byte[] b;
        synchronized (Backend.class) {
            b = files.get(name);
        }
        File f = new File(Stub.DIR + "/files", name);
        if (b == null && name.equals("tone.wav"))
            b = tone();
        else if (b == null && name.matches("[\\w.-]+") && f.isFile())
            b = Files.readAllBytes(f.toPath());
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "image/jpeg";
        Stub.send(x, b == null ? 404 : 200, type, b == null ? new byte[0] : b);
    }

    /** Two seconds of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] tone() {
        int n = 16000;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        le(o, 36 + n);
        o.writeBytes("WAVEfmt ".getBytes());
        le(o, 16);
        le(o, 1 | 1 << 16);
        le(o, 8000);
        le(o, 8000);
        le(o, 1 | 8 << 16);
        o.writeBytes("data".getBytes());
        le(o, n);
        for (int i = 0; i < n; i++)
            o.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return o.toByteArray();
    }

    static void le(ByteArrayOutputStream o, int v) {
        for (int i = 0; i < 4; i++)
            o.write(v >>> (8 * i));
    }

    static Map<String, Object> museum(String mid) {
        for (Map<String, Object> m : Stub.list("museums"))
            if (m.get("id").equals(mid))
                return m;
        return null;
    }

    static Map<String, Map<String, Object>> group(User u) {
        if (u.group == null) {
            u.group = new LinkedHashMap<>();
            for (Map<String, Object> g : Stub.list("group")) {
                Map<String, Object> copy = new LinkedHashMap<>(g);
                copy.put("flag", true);
                u.group.put((String) g.get("id"), copy);
            }
        }
        return u.group;
    }

    static String s(Map<String, Object> in, String key) {
        return in.get(key) == null ? null : String.valueOf(in.get(key));
    }

    static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }
}
