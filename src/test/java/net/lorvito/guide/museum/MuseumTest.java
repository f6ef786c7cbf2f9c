/*
 * Robolectric tests of the museum flow against stub servers: the swipe deck of museums, the museum
 * page with its audio, day-by-day booking of time slots, and the payment pages. setUp points the
 * stored server address at the app_server resource and keeps the stub login, whose uid and phone
 * later assertions use. Booking tests pick a random far day, so slot counts changed by other tests
 * are unlikely to meet. Helpers do the shared steps. page waits until every pager fragment's list
 * has rows, turns the pager, and waits again; pick, slot and rowNum read list rows through the
 * adapter; touch sends a touch event and idles the looper.
 */
package net.lorvito.guide.museum;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.lorvito.guide.R;
import net.lorvito.guide.StubServers;
import net.lorvito.guide.activities.contents.*;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.BookingModel;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.swipeCard.SwipeDeck;
import net.lorvito.guide.utils.view.DateRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MuseumTest {

    /**
     * Audio URL carried by the second museum card; it is also registered as a media source for the
     * shadow player.
     */
    private static final String TONE = "http://127.0.0.1:18080/guide/files/tone.wav";
    private LoginModel login;

    @Before
    public void setUp() {
        StubServers.start();
        RecApp.instance.preference.put(Constents.SERVER_ADDRESS, app().getString(R.string.app_server));
        // Kept in a field because booking requests and the pay page's phone need this user's uid
        // and phone.
        login = StubServers.login();
    }

    @Test
    public void deckOfMuseumsSwipesAndATapOpensTheMuseum() throws Exception {
        BookingCardActivity act = Robolectric.buildActivity(BookingCardActivity.class).setup().get();
        SwipeDeck deck = act.findViewById(R.id.swipe_desk);
        // The deck fills only after the museum list arrives, so the test waits for a first card.
        StubServers.await(() -> deck.getChildCount() > 0);
        assertEquals("France", text(act, R.id.card_country));
        assertEquals("Louvre", text(top(deck), R.id.swipe_card_item_title));

        touch(deck, MotionEvent.ACTION_DOWN, 100);
        // Dragging half the deck width to the right and releasing swipes the top card away,
        // revealing the next museum.
        touch(deck, MotionEvent.ACTION_MOVE, 100 + deck.getWidth() / 2);
        touch(deck, MotionEvent.ACTION_UP, 100 + deck.getWidth() / 2);
        assertEquals("Musee d'Orsay", text(top(deck), R.id.swipe_card_item_title));

        // Down and up at the same point count as a tap on the top card, now the museum with mid 2.
        touch(deck, MotionEvent.ACTION_DOWN, 100);
        touch(deck, MotionEvent.ACTION_UP, 100);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MuseumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("mid"));
        assertEquals(TONE, next.getStringExtra("music"));
    }

    @Test
    public void museumPlaysItsAudioAndOpensBooking() {
        // Without this entry the shadow player could not prepare the URL; the 2000 ms duration is
        // what becomes the seek bar's maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(TONE)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the activity's MediaPlayer so the test can ask whether it
        // plays.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        Intent intent = new Intent(app(), MuseumActivity.class).putExtra("mid", "1").putExtra("music", TONE)
                .putExtra("title", "Louvre").putExtra("content", "Mona Lisa").putExtra("img", "http://127.0.0.1:18080/guide/files/louvre.png");
        MuseumActivity act = Robolectric.buildActivity(MuseumActivity.class, intent).setup().get();
        SeekBar seek = act.findViewById(R.id.museum_seek);
        View play = act.findViewById(R.id.museum_play);
        assertEquals("Louvre", text(act, R.id.museum_title));
        assertEquals(2000, seek.getMax());
        assertTrue(player[0].isPlaying());
        assertEquals(R.drawable.music_pause_btn, shadowOf(play.getBackground()).getCreatedFromResId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of looper time the progress must have followed playback; 400 leaves room
        // for the update interval.
        assertTrue(seek.getProgress() >= 400);
        // A tap while playing pauses and swaps the button background to the play icon.
        play.performClick();
        assertFalse(player[0].isPlaying());
        assertEquals(R.drawable.music_play_btn, shadowOf(play.getBackground()).getCreatedFromResId());

        act.findViewById(R.id.museum_booking_btn).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(BookingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("mid"));
    }

    @Test
    public void museumWhoseAudioCannotBePreparedOpensWithoutItAndStillBooks() {
        String lost = "http://127.0.0.1:18080/guide/files/lost.wav";
        // Setting this source throws IOException, so the page opens with no prepared player; the
        // play tap and teardown below must still complete.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.parse(lost)), new IOException("unreachable"));
        Intent intent = new Intent(app(), MuseumActivity.class).putExtra("mid", "1").putExtra("music", lost).putExtra("title", "Louvre");
        ActivityController<MuseumActivity> ctl = Robolectric.buildActivity(MuseumActivity.class, intent).setup();
        ctl.get().findViewById(R.id.museum_play).performClick();
        ctl.get().findViewById(R.id.museum_booking_btn).performClick();
        assertEquals(BookingActivity.class.getName(), shadowOf(ctl.get()).getNextStartedActivity().getComponent().getClassName());
        ctl.pause().stop().destroy();
    }

    @Test
    public void bookingLeftBeforeItsSlotsArriveClosesQuietly() throws Exception {
        Intent intent = new Intent(app(), BookingActivity.class).putExtra("mid", "1");
        // The activity is destroyed before its slot request can answer.
        Robolectric.buildActivity(BookingActivity.class, intent).setup().pause().stop().destroy();
        // Passes once no dialog that was shown is still showing, so the loading dialog is not left
        // open after the answer arrives.
        StubServers.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void bookingASlotOnAPickedDayLowersItAndOpensPayment() throws Exception {
        BookingActivity act = booking("1");
        ViewPager pager = act.findViewById(R.id.viewpager);
        DateRecyclerView strip = act.findViewById(R.id.booking_dates);
        // Tapping the second date turns the pager to page 1, keeping strip and pager in step.
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // A random day from 2 to 1001, so the strip must hold more than a thousand days; far days
        // make clashes with other tests' bookings unlikely.
        int k = 2 + new Random().nextInt(1000);
        ListView list = page(act, k);
        Date day = strip.getDateAdapter().getItem(k).getDate();
        assertEquals(k, strip.getDateAdapter().getSelectedPosition());
        // The month label follows the page turn and uses the default locale's month name.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(day), text(act, R.id.booking_month));

        pick(list, 0);
        act.findViewById(R.id.booking_num_inc).performClick();
        act.findViewById(R.id.booking_num_inc).performClick();
        // Two people on this slot cost $30, so each place costs $15; the other tests' totals ($45
        // for 3, $120 for 8) agree.
        assertEquals("Total: $30", act.value_txt.getText().toString());
        act.findViewById(R.id.booking_btn).performClick();
        StubServers.await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent pay = shadowOf(act).getNextStartedActivity();
        assertEquals(PayListActivity.class.getName(), pay.getComponent().getClassName());
        // The date extra is the chosen day's time in milliseconds, as text.
        assertEquals(String.valueOf(day.getTime()), pay.getStringExtra("date"));
        assertEquals("09:00", pay.getStringExtra("time"));
        assertEquals(2, pay.getIntExtra("num", 0));
        assertEquals(30, pay.getIntExtra("pay", 0));
        // After a successful booking the row at once shows the lowered count, before any reload.
        assertEquals("18 places left", rowNum(list, 0).getText().toString());
        assertTrue(act.isFinishing());

        ListView again = page(booking("1"), k);
        // A fresh screen for the same museum and day reads 18 back from the server, so the booking
        // was stored.
        assertEquals(18, slot(again, 0).getNum());
    }

    @Test
    public void payListShowsTheOrderThenConfirmAndResultOpen() throws Exception {
        long date = System.currentTimeMillis();
        Intent intent = new Intent(app(), PayListActivity.class).putExtra("date", String.valueOf(date)).putExtra("time", "13:30")
                .putExtra("num", 3).putExtra("mid", "2").putExtra("pay", 45);
        PayListActivity act = Robolectric.buildActivity(PayListActivity.class, intent).setup().get();
        // The museum name comes from the server by mid, so the test waits until it is shown.
        StubServers.await(() -> text(act, R.id.pay_list_name).length() > 0);
        assertEquals("Musee d'Orsay", text(act, R.id.pay_list_name));
        // The title is the country and the name joined with no separator.
        assertEquals("FranceMusee d'Orsay", text(act, R.id.pay_list_title));
        assertEquals(login.getPhone(), text(act, R.id.pay_list_phone));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(date)), text(act, R.id.pay_list_date));
        assertEquals("3 people", text(act, R.id.pay_list_num));
        assertEquals("Total: $45", text(act, R.id.pay_list_value));
        // Both payment choices are only tapped; nothing is asserted about them.
        act.findViewById(R.id.pay_list_wx_lay).performClick();
        act.findViewById(R.id.pay_list_ali_lay).performClick();

        act.findViewById(R.id.pay_list_done).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        ConfirmPayActivity confirm = Robolectric.buildActivity(ConfirmPayActivity.class, next).setup().get();
        assertEquals("Tickets: 3", text(confirm, R.id.conf_pay_num));
        assertEquals("Amount: $45", text(confirm, R.id.conf_pay_value));

        // Built with no intent, the result page still shows $1234, so its amount does not come
        // from the order.
        PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class).setup().get();
        assertEquals("Amount: $1234", text(result, R.id.pay_result_value));
        result.findViewById(R.id.pay_result_back).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void aFullSlotAndAnEmptyPartyCannotBeBookedAndThePartyStaysWithinThePlacesLeft() throws Exception {
        BookingActivity act = booking("3");
        int k = 2 + new Random().nextInt(1000);
        String date = String.valueOf(((DateRecyclerView) act.findViewById(R.id.booking_dates)).getDateAdapter().getItem(k).getDate().getTime());
        // Another visitor takes every place of 15:00 on that day.
        assertEquals(0, StubServers.post("booking_data", "uid", login.getUid(), "mid", "3", "date", date, "time", "15:00", "num", 8).get("code"));

        // With no slot and no party picked, booking is refused with a toast.
        act.findViewById(R.id.booking_btn).performClick();
        assertEquals("Please pick a time and the number of people", ShadowToast.getTextOfLatestToast());

        ListView list = page(act, k);
        assertEquals("Full", rowNum(list, 1).getText().toString());
        // A full slot is shown as Full in red.
        assertEquals(Color.RED, rowNum(list, 1).getCurrentTextColor());
        pick(list, 1);
        act.findViewById(R.id.booking_num_inc).performClick();
        // On a full slot the increment has no effect, so the party stays 0.
        assertEquals("0", text(act, R.id.booking_num_value));
        // Resetting the toast makes the next assertion prove that a new refusal was shown.
        ShadowToast.reset();
        act.findViewById(R.id.booking_btn).performClick();
        assertEquals("Please pick a time and the number of people", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());

        pick(list, 0);
        // Nine increments on the first slot stop at 8, so the party never grows past that bound; 8
        // × $15 gives $120.
        for (int i = 0; i < 9; i++)
            act.findViewById(R.id.booking_num_inc).performClick();
        assertEquals("8", text(act, R.id.booking_num_value));
        assertEquals("Total: $120", act.value_txt.getText().toString());
        // Nine decrements bring the party down to 0 and no lower.
        for (int i = 0; i < 9; i++)
            act.findViewById(R.id.booking_num_dec).performClick();
        assertEquals("0", text(act, R.id.booking_num_value));
    }

    @Test
    public void aBookingTheServerRefusesShowsItsMessageAndKeepsTheSlot() throws Exception {
        BookingActivity act = booking("2");
        int k = 2 + new Random().nextInt(1000);
        ListView list = page(act, k);
        pick(list, 1);
        act.findViewById(R.id.booking_num_inc).performClick();
        act.findViewById(R.id.booking_num_inc).performClick();
        String date = String.valueOf(((DateRecyclerView) act.findViewById(R.id.booking_dates)).getDateAdapter().getItem(k).getDate().getTime());
        // Meanwhile another visitor takes all but one place of 13:30.
        StubServers.post("booking_data", "uid", login.getUid(), "mid", "2", "date", date, "time", "13:30", "num", 11);

        act.findViewById(R.id.booking_btn).performClick();
        // The refusal comes from the server, so the test waits for a toast.
        StubServers.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("only 1 places left", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());
        // After the refusal the list row still holds the count loaded before, 12, and is not
        // refreshed.
        assertEquals(12, slot(list, 1).getNum());
    }

    private BookingActivity booking(String mid) {
        return Robolectric.buildActivity(BookingActivity.class, new Intent(app(), BookingActivity.class).putExtra("mid", mid)).setup().get();
    }

    // Turns the pager to page k and returns that page's slots once the pages have loaded (the loading
    // dialog keeps a person from turning pages before).
    private static ListView page(BookingActivity act, int k) throws Exception {
        ListView[] list = new ListView[1];
        BooleanSupplier loaded = () -> {
            // Starting from false when no fragments exist keeps the wait going until the pager has
            // created its pages.
            boolean all = !act.getSupportFragmentManager().getFragments().isEmpty();
            for (Fragment f : act.getSupportFragmentManager().getFragments()) {
                ListView l = f.getView().findViewById(R.id.booking_list);
                all &= l.getAdapter().getCount() > 0;
                // Only the page on screen has the user-visible hint, so its list is the one
                // returned.
                if (f.getUserVisibleHint())
                    list[0] = l;
            }
            return all;
        };
        StubServers.await(loaded);
        ((ViewPager) act.findViewById(R.id.viewpager)).setCurrentItem(k, false);
        StubServers.await(loaded);
        return list[0];
    }

    private static void pick(ListView list, int position) {
        // Gets a row view from the adapter and fires the item click with position as id, as a tap
        // on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static BookingModel slot(ListView list, int position) {
        return (BookingModel) list.getAdapter().getItem(position);
    }

    private static TextView rowNum(ListView list, int position) {
        // A new row view from the adapter shows the adapter's current data, not an on-screen row
        // that may be stale.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.booking_list_item_num);
    }

    private static View top(SwipeDeck deck) {
        // The last child is drawn on top, so it is the card the user sees.
        return deck.getChildAt(deck.getChildCount() - 1);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is fixed at 100 and meta state is 0; idling
        // lets handlers posted by the event run before the next assertion.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Object parent, int id) {
        // Accepts either a View or an Activity as the place to look up the id.
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

}
