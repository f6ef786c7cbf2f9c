/*
 * Robolectric test of MenuCatActivity built from a LoginModel stored in preferences. It checks the
 * two clocks' digit text, content descriptions and month-day labels from the bei_ and lo_ fields.
 * It advances the main looper three seconds to see both clocks tick. Then it taps each tile and
 * checks the target activity and enter animation, and finally checks that two targets close back
 * with opensAndCloses.
 */
package net.lorvito.guide.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.*;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuAfterLoginRunsClocksAndOpensEachScreen() {
        LoginModel model = new LoginModel();
        // 23:59:58 is chosen so three ticks wrap past midnight: 58, 59, 00:00:00, 00:00:01.
        model.setBei_hour(23); model.setBei_min(59); model.setBei_sec(58);
        model.setBei_date("1699963200000"); // 2023-11-14 12:00 UTC
        model.setLo_hour(8); model.setLo_min(5); model.setLo_sec(9);
        model.setLo_date("1704110400000"); // 2024-01-01 12:00 UTC
        // The menu reads the login from preferences while it is created, so the model must be
        // stored before the activity is built.
        RecApp.instance.preference.put(Constents.LOGIN_INFO, model);

        Activity menu = Robolectric.buildActivity(MenuCatActivity.class).setup().get();
        // The first child of each digit layout holds the time text.
        TextView baijDigit = (TextView) ((ViewGroup) menu.findViewById(R.id.baij_digit_lay)).getChildAt(0);
        TextView selfDigit = (TextView) ((ViewGroup) menu.findViewById(R.id.self_digit_lay)).getChildAt(0);
        assertEquals("23:59:58", baijDigit.getText().toString());
        assertEquals("23:59:58", menu.findViewById(R.id.baij_clock).getContentDescription());
        assertEquals("08:05:09", selfDigit.getText().toString());
        assertEquals("十一月-14日", ((TextView) menu.findViewById(R.id.baij_date)).getText().toString());
        assertEquals("一月-01日", ((TextView) menu.findViewById(R.id.self_date)).getText().toString());

        // idleFor moves the looper clock on three seconds and runs every per-second update that
        // falls due, turning 08:05:09 into 08:05:12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:01", baijDigit.getText().toString());
        assertEquals("00:00:01", menu.findViewById(R.id.baij_clock).getContentDescription());
        assertEquals("08:05:12", selfDigit.getText().toString());
        assertEquals("08:05:12", menu.findViewById(R.id.self_clock).getContentDescription());

        // Pairs of clicked view id and expected target. Only the last entry, start_btn at index 7,
        // uses the top-in animation; all others slide in from the left.
        Object[][] tiles = {
                {R.id.menu_lay_0, OkWaitActivity.class}, {R.id.menu_lay_1, BookingCardActivity.class},
                {R.id.menu_lay_2, OkWaitActivity.class}, {R.id.menu_lay_3, OkWaitActivity.class},
                {R.id.menu_lay_4, CheckUserActivity.class}, {R.id.menu_lay_5, CountCompleteActivity.class},
                {R.id.menu_cat_user_img, OkWaitActivity.class}, {R.id.start_btn, ExplanationActivity.class}};
        ShadowActivity shadow = shadowOf(menu);
        Intent[] started = new Intent[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(menu.findViewById((Integer) tiles[i][0]).performClick());
            // Taking the intent consumes it, so each iteration sees only the start caused by its
            // own click.
            started[i] = shadow.getNextStartedActivity();
            assertEquals(((Class<?>) tiles[i][1]).getName(), started[i].getComponent().getClassName());
            assertEquals(i == 7 ? R.anim.trans_top_in : R.anim.trans_left_in, shadow.getPendingTransitionEnterAnimationResourceId());
        }
        // The intents recorded above are reused to build the real target pages.
        opensAndCloses(OkWaitActivity.class, started[0], R.id.ok_wait_back);
        opensAndCloses(ExplanationActivity.class, started[7], R.id.explanation_back);
    }

    /**
     * Builds the page from the given intent, taps its back view, and checks that it finishes with
     * the right-in enter animation.
     */
    public static void opensAndCloses(Class<? extends Activity> type, Intent intent, int backId) {
        Activity page = Robolectric.buildActivity(type, intent).setup().get();
        assertFalse(page.isFinishing());
        page.findViewById(backId).performClick();
        assertTrue(page.isFinishing());
        assertEquals(R.anim.trans_right_in, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
    }
}
