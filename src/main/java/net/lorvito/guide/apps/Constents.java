/*
 * Holds shared values: the MQTT broker settings, the WeChat login scope and state strings, a size
 * limit, a notification id, and the key names under which app data is stored in preferences.
 */
package net.lorvito.guide.apps;

public class Constents {

    public final static int MQTT_PORT = 1883;
    public final static String mq_user = "mqtt_user";
    public final static String mq_pass = "YOUR_MQTT_PASSWORD";
    /**
     * The host is read from the system property guide.mq_server, and the literal default is used
     * when that property is unset.
     */
    public final static String mq_server = System.getProperty("guide.mq_server", "203.0.113.10");

    public final static String WEIXIN_SCOPE = "snsapi_userinfo";
    public final static String WEIXIN_STATE = "login_state";

    /**
     * 10 × 1024 × 1024, which is 10485760.
     */
    public final static int IMG_SIZE = 1024 * 1024 * 10;
    /**
     * Notifications posted with this one id replace each other instead of stacking.
     */
    public final static int NOTFICATION_ID = 123;


    // Information
    public static String APP_INFO = "BJ_Receiver";
    /**
     * These are keys, not values. For example, LOGIN_INFO names where the login model is stored,
     * and MSG_ID names where the last handled message id is kept.
     */
    public static String PHONE_INFO = "phone_info";
    public static String LOGIN_INFO = "login_info";
    public static String WEIXIN_INFO = "weixin_info";
    public static String SERVICE_INFO = "service_info";
    public static String MSG_ID = "msg_id";
    public static String SERVER_ADDRESS = "server_addr";

    public static String PLUMBLE_SERVER = "plumble_addr";
}
