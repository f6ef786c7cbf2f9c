/*
 * Robolectric tests of the guide's group check and roll call against the stub backend and MQTT
 * broker. Each test starts the stubs and registers a fresh guide. It then drives the activities
 * and services, using StubServers.await until background answers and pushes have reached the main
 * looper. Helpers read state back: flags() asks guide_view for each member's flag, servedId()
 * reads the ServiceModel stored by the push service, and members() opens the member list an intent
 * asks for.
 */
package net.lorvito.guide.guide;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.StubServers;
import net.lorvito.guide.activities.contents.*;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.NotificationService;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.apps.TimCountService;
import net.lorvito.guide.models.CheckModel;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.models.ServiceModel;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private LoginModel login;

    @Before
    public void setUp() {
        // Must run before login(), which posts to the backend.
        StubServers.start();
        login = StubServers.login(); // a new guide: a fresh group of three and topic guide/<uid>
        RecApp.preference.put(Constents.SERVER_ADDRESS, app().getString(R.string.app_server)); // as the logo screen stores it
        TimCountService.time_service = null; // no countdown left over from another test
    }

    @Test
    public void groupCheckChecksOneMemberThenAll() throws Exception {
        // setup() runs the full start-up, which sends the request for the group list; the list
        // fills once its answer is posted to the main looper.
        Activity act = Robolectric.buildActivity(CheckUserActivity.class).setup().get();
        ListView list = act.findViewById(R.id.check_list);
        StubServers.await(() -> list.getAdapter().getCount() == 3);
        // getView with no convertView builds a fresh row, so it reflects the adapter's current
        // data.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Zhang Min", text(row, R.id.check_list_item_name));
        assertEquals(View.GONE, row.findViewById(R.id.check_list_item_txt).getVisibility());

        // Checking member 1 alone: afterwards its row shows the text instead of the button, and
        // only that member's flag is cleared on the backend.
        row.findViewById(R.id.check_list_item_btn).performClick();
        StubServers.await(() -> !member(list, 1).is_link());
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_list_item_txt).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.check_list_item_btn).getVisibility());
        assertTrue(member(list, 0).is_link());
        // Flags in the order guide_view returns them; member 1 is the only one cleared.
        assertEquals("[true, false, true]", flags());

        // The check-all button clears the two members still flagged.
        act.findViewById(R.id.check_total_btn).performClick();
        StubServers.await(() -> !member(list, 0).is_link() && !member(list, 2).is_link());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.check_list_item_txt).getVisibility());
        assertEquals("[false, false, false]", flags());
    }

    @Test
    public void rollCallCountsAnswersPushedOverMqttUntilAllAnswered() throws Exception {
        // Started so the service subscribes to the guide's topic, where the stub publishes
        // roll-call answers.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        StubServers.await(() -> !ShadowLog.getLogsForTag("onSuccess").isEmpty()); // subscribed to guide/<uid>

        CountCompleteActivity act = Robolectric.buildActivity(CountCompleteActivity.class).setup().get();
        StubServers.await(() -> shadowOf(act).peekNextStartedService() != null); // url_guide_call answered
        // The answered call starts TimCountService for the countdown.
        assertEquals(TimCountService.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
        // The text reaching 00:01.59 shows the countdown is running before any answer is sent.
        StubServers.await(() -> "00:01.59".equals(act.time_txt.getText().toString()));
        // The call id the screen got back, read from a private field; answerCall needs it.
        String cid = ReflectionHelpers.getField(act, "cid");

        // Code 0 is the stub's success; the answer is published to guide/<uid>, and the screen's
        // count follows it.
        assertEquals(0, StubServers.answerCall(cid, "2001").get("code"));
        StubServers.await(() -> "1".equals(act.count_txt.getText().toString()));
        // One of three answered, so the screen stays open.
        assertFalse(act.isFinishing());

        StubServers.answerCall(cid, "2002");
        StubServers.answerCall(cid, "2003");
        // The third answer brings the count to the group size. The screen then opens
        // TotalCheckActivity and finishes.
        StubServers.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(TotalCheckActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", act.count_txt.getText().toString());
        assertTrue(act.isFinishing());

        Activity total = Robolectric.buildActivity(TotalCheckActivity.class, next).setup().get();
        assertEquals("3", text(total, R.id.total_check_val));
        total.findViewById(R.id.total_check_lay).performClick();
        Intent list = shadowOf(total).getNextStartedActivity();
        // Flag 1 asks for the list of members who answered; the countdown test below gets flag 2,
        // the members who did not.
        assertEquals(1, list.getIntExtra("flag", 0));
        assertEquals(cid, list.getStringExtra("cid"));
        assertEquals(3, members(list).getAdapter().getCount()); // all three answered

        // A later roll call, opened from the menu, starts again from the call's pushed opening count.
        Activity menu = Robolectric.buildActivity(MenuCatActivity.class).setup().get();
        // menu_lay_5 opens the roll-call screen.
        menu.findViewById(R.id.menu_lay_5).performClick();
        CountCompleteActivity again = Robolectric.buildActivity(CountCompleteActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Waits for either outcome, so a screen that finishes fails on the next line instead of by
        // timeout.
        StubServers.await(() -> again.isFinishing() || "00:01.58".equals(again.time_txt.getText().toString()));
        assertFalse(again.isFinishing());
        String next_cid = ReflectionHelpers.getField(again, "cid");
        // A new call gets a new cid, so answers to the old call cannot count here.
        assertNotEquals(cid, next_cid);
        // Starts from 0, not the previous call's 3.
        assertEquals("0", again.count_txt.getText().toString());
        StubServers.answerCall(next_cid, "2003");
        StubServers.await(() -> "1".equals(again.count_txt.getText().toString()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void destroyedServiceIsStartedAgainByTheRestartAlarm() throws Exception {
        // Destroying the service is expected to schedule a repeating alarm that restarts it.
        Robolectric.buildService(NotificationService.class).create().destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 10 s.
        assertEquals(10000, alarm.getIntervalMs());

        RecApp.topic = null; // as after the app restarts
        alarms.fireAlarm(alarm);
        // Idle runs what firing the alarm posted, so the service start and the topic are in place
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), restart.getComponent().getClassName());
        // The restart brings the topic back from the stored login.
        assertEquals(login.getTopic(), RecApp.topic);

        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, restart).create().startCommand(0, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // the new start cancels the alarm
        StubServers.await(() -> !ShadowLog.getLogsForTag("onSuccess").isEmpty());

        // Started once more it keeps one connection, and destroyed it closes that and lets the device sleep.
        service.startCommand(0, 3);
        // The second start also logs onSuccess, making two entries.
        StubServers.await(() -> ShadowLog.getLogsForTag("onSuccess").size() == 2);
        // A new roll call from the backend; the first push for it is stored with the id cid +
        // "-0".
        String cid = (String) StubServers.post("guide_call", "uid", login.getUid()).get("cid");
        // Ids have the form <cid>-<n>; -0 is that opening push.
        StubServers.await(() -> (cid + "-0").equals(servedId()));
        service.destroy();
        // Destroy releases the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Real sleeps give the broker time to deliver: 1 s after destroy, 1.5 s after the answer.
        Thread.sleep(1000);
        StubServers.answerCall(cid, "2001");
        Thread.sleep(1500);
        // Still cid-0: the answer published after destroy never reached the service.
        assertEquals(cid + "-0", servedId());
    }

    @Test
    public void pushSkipsARepeatedIdAndOnlyAcknowledgesOtherModes() {
        // Created only, not resumed, so it sends no url_guide_call (that happens on resume, as the
        // pause-and-resume test shows). Its count changes only with the pushes below.
        CountCompleteActivity act = Robolectric.buildActivity(CountCompleteActivity.class).create().get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // A one-element array lets the lambda count acknowledgements.
        int[] acks = {0};
        Runnable ack = () -> acks[0]++;

        // Mode 2 with msg 1: the count shows 1 and the device vibrates for 500 ms.
        push(service, "{\"id\":\"77-1\",\"mode\":\"2\",\"data\":\"3\",\"msg\":\"1\"}", ack);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", act.count_txt.getText().toString());
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The repeated id 77-1 is acknowledged but skipped, so the count stays 1.
        push(service, "{\"id\":\"77-1\",\"mode\":\"2\",\"data\":\"3\",\"msg\":\"2\"}", ack);
        // Mode 1 is acknowledged and its id stored as MSG_ID, but it leaves the count and the
        // stored ServiceModel unchanged.
        push(service, "{\"id\":\"77-2\",\"mode\":\"1\",\"data\":\"3\",\"msg\":\"3\"}", ack);
        shadowOf(Looper.getMainLooper()).idle();
        // All three messages are acknowledged, the repeated one too.
        assertEquals(3, acks[0]);
        assertEquals("1", act.count_txt.getText().toString());
        // The stored ServiceModel is still the first mode-2 message, msg 1.
        assertEquals("1", ((ServiceModel) RecApp.preference.get(Constents.SERVICE_INFO)).getMsg());
        assertEquals("77-2", RecApp.preference.get(Constents.MSG_ID));

        CountCompleteActivity.count_act = null; // no count screen open: the count is stored all the same
        push(service, "{\"id\":\"77-3\",\"mode\":\"2\",\"data\":\"3\",\"msg\":\"2\"}", ack);
        assertEquals(4, acks[0]);
        // With no screen open, the mode-2 message is still acknowledged and stored.
        assertEquals("77-3", servedId());
    }

    @Test
    public void aScreenResumedWhileItsCallIsPendingKeepsOneCountdown() throws Exception {
        // setup() resumes once; pause and resume make a second resume, and with it a second
        // request.
        ActivityController<CountCompleteActivity> ctl = Robolectric.buildActivity(CountCompleteActivity.class).setup();
        ctl.pause().resume(); // a second url_guide_call while the first is unanswered
        CountCompleteActivity act = ctl.get();
        // Any text beginning 00:01 shows a countdown is running.
        StubServers.await(() -> act.time_txt.getText().toString().startsWith("00:01"));
        // After pause, the text must stay the same through 2.5 s and an idle; a timer still
        // running from either request would change it.
        ctl.pause();
        String shown = act.time_txt.getText().toString();
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, act.time_txt.getText().toString()); // no timer ticks on
    }

    @Test
    public void countdownEndShowsTotalAndThoseWhoDidNotAnswer() throws Exception {
        ActivityController<CountCompleteActivity> ctl = Robolectric.buildActivity(CountCompleteActivity.class).setup();
        CountCompleteActivity act = ctl.get();
        StubServers.await(() -> shadowOf(act).peekNextStartedService() != null);
        String cid = ReflectionHelpers.getField(act, "cid");
        // One of three members, 2002, answers.
        StubServers.answerCall(cid, "2002");
        RecApp.preference.put(Constents.SERVICE_INFO, new ServiceModel(cid + "-1", "2", "3", "1")); // as the service stores it

        // Leave the screen and open the roll call again with one second left on the service's countdown.
        ctl.pause();
        // The reopened screen below is expected to find count 1 on TimCountService, end the
        // countdown and open NoCheckUserActivity.
        ServiceController<TimCountService> timer = Robolectric.buildService(TimCountService.class).create();
        timer.get().count = 1;
        CountCompleteActivity again = Robolectric.buildActivity(CountCompleteActivity.class).setup().get();
        StubServers.await(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Destroyed once the next screen has been started.
        timer.destroy();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(NoCheckUserActivity.class.getName(), next.getComponent().getClassName());
        // The countdown shows zero at the end.
        assertEquals("00:00.00", again.time_txt.getText().toString());

        Activity summary = Robolectric.buildActivity(NoCheckUserActivity.class, next).setup().get();
        // Group of 3, 2 who did not answer, since only 2002 did.
        assertEquals("3", text(summary, R.id.no_check_count));
        assertEquals("2", text(summary, R.id.no_check_num));
        summary.findViewById(R.id.no_check_lay).performClick();
        Intent list = shadowOf(summary).getNextStartedActivity();
        assertEquals(2, list.getIntExtra("flag", 0));
        // Flag 2 lists the two members who did not answer, 2001 and 2003, in that order.
        ListView rows = members(list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Li Wei", text(rows.getAdapter().getView(0, null, rows), R.id.no_check_item_name));
        assertEquals("Chen Jie", ((CheckModel) rows.getAdapter().getItem(1)).getName());
    }

    /**
     * Opens NoCheckListActivity with the given intent and waits until its list has rows; a list
     * that stays empty fails after 30 s.
     */
    private static ListView members(Intent intent) throws Exception {
        Activity act = Robolectric.buildActivity(NoCheckListActivity.class, intent).setup().get();
        ListView rows = act.findViewById(R.id.no_check_list);
        StubServers.await(() -> rows.getAdapter().getCount() > 0);
        return rows;
    }

    /**
     * Builds text such as "[true, false, true]" from guide_view's data array: one flag per member,
     * in backend order.
     */
    private String flags() {
        StringBuilder s = new StringBuilder();
        for (Object row : (List<?>) StubServers.post("guide_view", "uid", login.getUid()).get("data"))
            s.append(s.length() == 0 ? "[" : ", ").append(((Map<?, ?>) row).get("flag"));
        return s.append("]").toString();
    }

    private static void push(NotificationService service, String json, Runnable ack) {
        // Calls onPublish directly, without the broker. The topic is not the guide's own, yet the
        // tests above expect the payload to be handled.
        service.onPublish(new UTF8Buffer("guide/x"), new Buffer(json.getBytes()), ack);
    }

    private static String servedId() {
        ServiceModel model = (ServiceModel) RecApp.preference.get(Constents.SERVICE_INFO);
        // Null until a push has been stored.
        return model == null ? null : model.getId();
    }

    private static CheckModel member(ListView list, int i) {
        return (CheckModel) list.getAdapter().getItem(i);
    }

    private static String text(Object in, int id) {
        // Looks the id up in an Activity or a View; any other object gives a ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static Application app() {
        // The application Robolectric built for the current test.
        return RuntimeEnvironment.getApplication();
    }

}
