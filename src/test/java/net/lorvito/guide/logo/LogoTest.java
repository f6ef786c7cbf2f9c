/*
 * Robolectric tests of the launcher WXEntryActivity and the NetLoginActivity it opens, run against
 * stub servers that setUp starts. Each test starts the launcher through launch(). It then reads
 * the startup dialogs, taps WeChat through signIn, or logs in by phone through openLogin and type.
 * Background work is waited for in two ways: settle drains the AsyncTask serial executor and the
 * main looper, and StubServers.await waits for a condition. The assertions read static RecApp
 * state (preference, WeChat fields, topic), so setUp clears the WeChat fields and topic before
 * every test.
 */
package net.lorvito.guide.logo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lorvito.guide.R;
import net.lorvito.guide.StubServers;
import net.lorvito.guide.activities.account.NetLoginActivity;
import net.lorvito.guide.activities.account.RegisterSecondActivity;
import net.lorvito.guide.activities.contents.MenuCatActivity;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.NotificationService;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.models.WeixinModel;
import net.lorvito.guide.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {

    @Before
    public void setUp() {
        StubServers.start();
        // These statics are what the WeChat assertions check, so clearing them keeps a value left
        // by an earlier test from passing a later one.
        RecApp.wx_id = RecApp.wx_name = RecApp.wx_img = RecApp.topic = null;
    }

    @Test
    public void startStoresServerLoadsWeChatAndOffersTheGuideWifi() throws Exception {
        // The stub login supplies both the SSID the launcher should offer and the address it
        // should store as PLUMBLE_SERVER.
        LoginModel login = StubServers.login();
        ScanResult wifi = new ScanResult();
        wifi.SSID = login.getWifi();
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A single scan result with the guide SSID is put into the shadow WifiManager, so the
        // launcher finds the guide network nearby.
        shadowOf(wm).setScanResults(Collections.singletonList(wifi));
        // Seeding "old" makes the next assertion prove that launching overwrites the server
        // address with the app_server resource.
        RecApp.instance.preference.put(Constents.SERVER_ADDRESS, "old");
        WXEntryActivity logo = launch().get();
        assertTrue(logo.findViewById(R.id.logo_register_btn).isShown() && logo.findViewById(R.id.logo_login_btn).isShown()
                && logo.findViewById(R.id.logo_wx_btn).isShown());
        assertEquals(logo.getString(R.string.app_server), RecApp.instance.preference.get(Constents.SERVER_ADDRESS));

        // The network dialog appears only after startup work ends, so the test waits for it before
        // reading the latest dialog.
        StubServers.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(logo.getString(R.string.select_network), shadowOf(choice).getTitle().toString());
        assertEquals(logo.getResources().getStringArray(R.array.net_way)[0], choice.getListView().getAdapter().getItem(0));
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's handler show the next dialog before
        // getLatestAlertDialog is read again.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(logo.getString(R.string.select_wifi), shadowOf(connect).getTitle().toString());
        connect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the Wi-Fi dialog hands off to the system Wi-Fi picker through its intent
        // action.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(logo).getNextStartedActivity().getAction());
        assertEquals(login.getAddr(), RecApp.instance.preference.get(Constents.PLUMBLE_SERVER));

        WeixinModel wx = (WeixinModel) RecApp.instance.preference.get(Constents.WEIXIN_INFO);
        // The expected id is fetched again from the same weixin_data endpoint, so the test relies
        // on it answering the same id each time.
        assertEquals(StubServers.post("weixin_data").get("weixin_id"), wx.getId());
    }

    @Test
    public void weChatSignInOfARegisteredUserOpensTheMenu() throws Exception {
        // The new WeChat openid is registered as an account, so signing in finds an existing user.
        String openid = StubServers.newWeChatUser();
        Map<String, Object> user = StubServers.register(openid);
        WXEntryActivity logo = signIn(launch());
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
        // next line still returns it.
        StubServers.await(() -> shadowOf(logo).peekNextStartedActivity() != null);
        assertEquals(MenuCatActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(logo).getNextStartedService().getComponent().getClassName());
        LoginModel login = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
        assertEquals(user.get("uid"), login.getUid());
        assertEquals(login.getTopic(), RecApp.topic);
        assertEquals(openid, RecApp.wx_id);
    }

    @Test
    public void loginWithPhoneAndPasswordOpensTheMenu() throws Exception {
        // A user with no WeChat openid; the login below relies on its password being secret1.
        Map<String, Object> user = StubServers.register(null);
        NetLoginActivity login = openLogin();
        type(login, (String) user.get("phone"), "secret1");
        StubServers.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MenuCatActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        assertEquals(user.get("uid"), ((LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO)).getUid());
        assertEquals(user.get("topic"), RecApp.topic);
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        NetLoginActivity login = openLogin();
        // Local checks run first: an empty phone is refused even though no account exists yet.
        type(login, "", "secret1");
        assertRefused(login, R.id.net_login_phone, R.string.net_login_input_phone);
        // The account is needed only from here on, when the phone field passes and the password
        // check or the server is reached.
        String phone = (String) StubServers.register(null).get("phone");
        type(login, phone, "");
        assertRefused(login, R.id.net_login_pass, R.string.net_login_input_pass);
        type(login, phone, "wrong1");
        // The expected refusal is taken from the stub by sending the same wrong login, so its
        // wording is not written into the test.
        String refusal = (String) StubServers.post("user_login", "phone", phone, "password", "wrong1").get("message");
        StubServers.await(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login must leave no stored LOGIN_INFO behind.
        assertNull(RecApp.instance.preference.get(Constents.LOGIN_INFO));
    }

    @Test
    public void unknownWeChatUserGoesToRegistrationWithNameAndPicture() throws Exception {
        // This openid is never registered, so sign-in must fall through to registration.
        String openid = StubServers.newWeChatUser();
        WXEntryActivity logo = signIn(launch());
        StubServers.await(() -> shadowOf(logo).peekNextStartedActivity() != null);
        assertEquals(RegisterSecondActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        // The launcher finishes itself when it hands off to registration.
        assertTrue(logo.isFinishing());
        assertEquals(openid, RecApp.wx_id);
        // The WeChat profile fills the name and picture URL that registration uses.
        assertTrue(RecApp.wx_name.length() > 0 && RecApp.wx_img.startsWith("http"));
        assertNull(RecApp.instance.preference.get(Constents.LOGIN_INFO));
    }

    @Test
    public void weChatLoginWithoutServerTimeStoresTheDeviceTimeAsMillis() throws Exception {
        StubServers.register(StubServers.newWeChatUser());
        // Canned reply with tflag false and fixed bei_ fields, used to check which time the app
        // stores as lo_ when the server gives none.
        HttpServer server = StubServers.answering("{\"code\":0,\"tflag\":false,\"bei_date\":\"0\",\"bei_hour\":1,\"bei_minute\":2,\"bei_second\":3,"
                    + "\"uid\":\"9\",\"topic\":\"guide/9\"}");
        try {
            ActivityController<WXEntryActivity> controller = launch();
            // Launching already stored app_server as the address; settle lets the startup tasks
            // finish against it before the address is redirected to the canned server.
            settle();
            RecApp.instance.preference.put(Constents.SERVER_ADDRESS, "127.0.0.1:" + server.getAddress().getPort());
            WXEntryActivity logo = signIn(controller);
            StubServers.await(() -> shadowOf(logo).peekNextStartedActivity() != null);
        } finally {
            // Stopping in finally frees the port even when the wait or sign-in fails.
            server.stop(0);
        }
        LoginModel login = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
        // With tflag false the stored lo_date must be the device clock in milliseconds, so it lies
        // within a minute of now.
        assertTrue(Math.abs(Long.parseLong(login.getLo_date()) - System.currentTimeMillis()) < 60000);
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY), login.getLo_hour().intValue());
    }

    /**
     * Same action, category and component a home-screen launch uses; setup() runs the activity
     * through create, start and resume.
     */
    private static ActivityController<WXEntryActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.lorvito.guide", WXEntryActivity.class.getName());
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /** Taps WeChat once its settings are loaded; the SDK stand-in's answer comes back as a new intent. */
    private static WXEntryActivity signIn(ActivityController<WXEntryActivity> controller) throws Exception {
        WXEntryActivity logo = controller.get();
        // The WeChat button relies on settings loaded by startup tasks, so those must end before
        // the tap.
        settle();
        logo.findViewById(R.id.logo_wx_btn).performClick();
        Intent answer = shadowOf(logo).getNextStartedActivity();
        // The answer targets WXEntryActivity itself, so passing it to newIntent delivers it to the
        // running instance instead of creating a new one.
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        controller.newIntent(answer);
        return logo;
    }

    /**
     * Robolectric only records started activities, so the login screen is built separately from
     * the intent the launcher's login button produced.
     */
    private static NetLoginActivity openLogin() {
        Activity logo = launch().get();
        logo.findViewById(R.id.logo_login_btn).performClick();
        Intent intent = shadowOf(logo).getNextStartedActivity();
        assertEquals(NetLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NetLoginActivity.class, intent).setup().get();
    }

    private static void type(Activity login, String phone, String pass) {
        ((EditText) login.findViewById(R.id.net_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.net_login_pass)).setText(pass);
        // Every call submits once, so each refusal in the tests comes from a single tap.
        login.findViewById(R.id.net_login_btn).performClick();
    }

    private static void assertRefused(Activity login, int field, int message) {
        assertEquals(login.getString(message), ((EditText) login.findViewById(field)).getError().toString());
        assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the recorded intent, so a refusal must leave nothing
        // started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Waits for the start's AsyncTasks (WeChat settings, ping) to end, then runs their onPostExecute. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so this countdown runs only once every
        // task queued before it has finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 20-second limit turns a hung task into a test failure instead of a stalled run.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
