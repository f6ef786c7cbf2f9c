// Stand-in for WeChat's open API (not the real service): https://api.weixin.qq.com on 127.0.0.1:443
// with the certificate in stubs/weixin.p12 (runs and tests resolve the name with stubs/hosts and trust
// that file). /connect/oauth2/authorize?appid&scope&state plays the WeChat app's consent for the SDK
// stand-in (a code for the WeChat user of stubs/data.json); /sns/oauth2/access_token trades a code for
// an access token; /sns/userinfo answers the user's profile for a valid token. Errors as {errcode, errmsg}.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stub.Stub.fields;

class Weixin {

    static final Map<String, Map<String, Object>> users = new HashMap<>(); // openid -> profile
    static final Map<String, Object[]> codes = new HashMap<>(); // code -> {openid, issued at}
    static final Map<String, String> tokens = new HashMap<>(); // access token -> openid
    static String current; // the openid of the WeChat user signed in on "the phone"
    static int seq;

    static void start() throws Exception {
        Map<String, Object> user = new HashMap<>((Map<String, Object>) Stub.map("weixin").get("user"));
        user.put("headimgurl", Stub.fileUrl((String) user.remove("headimg")));
        current = (String) user.get("openid");
        users.put(current, user);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Stub.DIR + "/weixin.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Weixin::handle);
        https.setExecutor(Stub.pool());
        https.start();
    }

    /** Makes the WeChat user a new one, unknown to the backend; returns its openid. */
    static synchronized String freshUser() {
        Map<String, Object> user = new HashMap<>(users.get(current));
        current = "oGuide" + random();
        user.put("openid", current);
        user.put("unionid", "uGuide" + random());
        user.put("nickname", "Traveller " + (++seq));
        users.put(current, user);
        return current;
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = Stub.query(x);
        Map<String, Object> w = Stub.map("weixin");
        Map<String, Object> out;
        synchronized (Weixin.class) {
            switch (x.getRequestURI().getPath()) {
            // Unlike WeChat, whose authorize page asks the user and then redirects to a
            // redirect_uri, this answers the code and state as JSON at once, always for the
            // current user.
            case "/connect/oauth2/authorize":
                if (!w.get("app_id").equals(q.get("appid")))
                    out = error(40013, "invalid appid");
                else if (!"snsapi_userinfo".equals(q.get("scope")))
                    out = error(40117, "invalid scope");
                else {
                    String code = random();
                    codes.put(code, new Object[] { current, System.currentTimeMillis() });
                    out = fields("code", code, "state", q.get("state"));
                }
                break;
            case "/sns/oauth2/access_token":
                Object[] code = codes.remove(String.valueOf(q.get("code")));
                if (!w.get("app_id").equals(q.get("appid")))
                    out = error(40013, "invalid appid");
                else if (!w.get("app_key").equals(q.get("secret")))
                    out = error(40125, "invalid appsecret");
                else if (!"authorization_code".equals(q.get("grant_type")))
                    out = error(40002, "invalid grant_type");
                else if (code == null || System.currentTimeMillis() - (Long) code[1] > 5 * 60 * 1000)
                    out = error(40029, "invalid code");
                else {
                    // Tokens here never expire, even though expires_in says 7200 seconds, and the
                    // refresh token is not kept, so it can't be traded in.
                    String token = random();
                    tokens.put(token, (String) code[0]);
                    Map<String, Object> user = users.get(code[0]);
                    out = fields("access_token", token, "expires_in", 7200, "refresh_token", random(), "openid", code[0],
                            "scope", "snsapi_userinfo", "unionid", user.get("unionid"));
                }
                break;
            case "/sns/userinfo":
                String openid = tokens.get(String.valueOf(q.get("access_token")));
                if (openid == null)
                    out = error(40001, "invalid credential, access_token is invalid or not latest");
                else if (!openid.equals(q.get("openid")))
                    out = error(40003, "invalid openid");
                else {
                    out = new HashMap<>(users.get(openid));
                    // Unlike WeChat, sex is always 1 and privilege is always empty, whatever the
                    // profile holds.
                    out.put("sex", 1);
                    out.put("privilege", new String[0]);
                }
                break;
            default:
                Stub.send(x, 404, "text/plain", new byte[0]);
                return;
            }
        }
        Stub.json(x, out);
    }

    static Map<String, Object> error(int code, String msg) {
        return fields("errcode", code, "errmsg", msg);
    }

    static String random() {
        return new BigInteger(96, Backend.random).toString(36);
    }
}
