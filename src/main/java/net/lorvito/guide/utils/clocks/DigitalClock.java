/*
 * Counts the time on from a start given to the constructor. showTime adds the whole seconds
 * elapsed on SystemClock.elapsedRealtime since construction and wraps at a day, and the ticker
 * runs it again each second while the view is attached.
 */
package net.lorvito.guide.utils.clocks;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time it is made with as HH:mm:ss and moves on each second from then on, whatever the
 * device's own clock says.
 */
public class DigitalClock extends TextView {

    private final int startSeconds;
    private final long startMillis;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showTime();
            // Waits until the next whole second after start; for example, 1300 ms elapsed gives a
            // 700 ms wait, so drift does not build up.
            postDelayed(this, 1000 - (SystemClock.elapsedRealtime() - startMillis) % 1000);
        }
    };

    public DigitalClock(Context context, int hour, int minute, int second) {
        super(context);
        startSeconds = hour * 3600 + minute * 60 + second;
        startMillis = SystemClock.elapsedRealtime();
        showTime();
    }

    private void showTime() {
        // Wraps at a day: a clock started at 23:59:58 shows 00:00:03 five seconds later.
        int s = (int) ((startSeconds + (SystemClock.elapsedRealtime() - startMillis) / 1000) % (24 * 3600));
        setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removed first, so reattaching never leaves two tickers running.
        removeCallbacks(ticker);
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(ticker);
    }
}
