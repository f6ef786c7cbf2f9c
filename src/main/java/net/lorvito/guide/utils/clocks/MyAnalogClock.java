/*
 * Draws a dial whose time counts on from the value given to setTime. seconds() adds the whole
 * seconds elapsed on SystemClock.elapsedRealtime since then and wraps at a day. The ticker calls
 * showTime each second while the view is attached, which updates the content description and asks
 * for a redraw. onDraw then turns the seconds into three hand angles.
 */
package net.lorvito.guide.utils.clocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A dial with hour, minute and second hands. It shows the time given to setTime and moves on
 * each second from then on, whatever the device's own clock says.
 */
public class MyAnalogClock extends View {

    private int startSeconds;
    /**
     * Set at construction, so a clock that never gets setTime starts at 00:00:00 and counts from
     * when it was made.
     */
    private long startMillis = SystemClock.elapsedRealtime();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showTime();
            postDelayed(this, 1000 - (SystemClock.elapsedRealtime() - startMillis) % 1000);
        }
    };

    public MyAnalogClock(Context context) {
        super(context);
    }

    public MyAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int hour, int minute, int second) {
        startSeconds = hour * 3600 + minute * 60 + second;
        // Restarting the count here makes the new time show at once, with no jump from earlier
        // elapsed seconds.
        startMillis = SystemClock.elapsedRealtime();
        showTime();
    }

    // Seconds of the day shown now.
    private int seconds() {
        // Wraps at 86400 seconds, so 23:59:59 is followed by 00:00:00.
        return (int) ((startSeconds + (SystemClock.elapsedRealtime() - startMillis) / 1000) % (24 * 3600));
    }

    // As the platform's AnalogClock does, the time is also the view's content description.
    private void showTime() {
        int s = seconds();
        setContentDescription(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        // Asks for a redraw; onDraw reads seconds() again rather than a stored value.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(ticker);
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(ticker);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is 95% of the smaller half-side so the rim's stroke stays inside the view; a
        // view of zero size draws nothing.
        float r = Math.min(cx, cy) * 0.95f;
        if (r <= 0)
            return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#7a7e83"));
        paint.setStrokeWidth(r * 0.04f);
        canvas.drawCircle(cx, cy, r, paint);
        // Twelve ticks, 30 degrees apart, run from 0.85r to 0.95r. Using sin for x and minus cos
        // for y puts 0 degrees at twelve and turns clockwise, since screen y grows downward.
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30);
            canvas.drawLine(cx + (float) Math.sin(a) * r * 0.85f, cy - (float) Math.cos(a) * r * 0.85f,
                    cx + (float) Math.sin(a) * r * 0.95f, cy - (float) Math.cos(a) * r * 0.95f, paint);
        }

        int s = seconds();
        // The paint keeps its settings between calls, so the round cap set here also applies to
        // the next frame's ticks.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#212121"));
        // Hour hand: 43200 seconds span 360 degrees, so 120 seconds make one degree; 3:30:00 is
        // 12600 s, which is 105 degrees.
        drawHand(canvas, cx, cy, (s % (12 * 3600)) / 120f, r * 0.5f, r * 0.07f);
        // Minute hand: 10 seconds per degree, so at 3:30:00 s % 3600 is 1800 and the hand points
        // to 180 degrees.
        drawHand(canvas, cx, cy, (s % 3600) / 10f, r * 0.75f, r * 0.05f);
        paint.setColor(Color.parseColor("#E67E22"));
        // Second hand: 6 degrees per second, moving in whole-second steps.
        drawHand(canvas, cx, cy, (s % 60) * 6f, r * 0.85f, r * 0.02f);
    }

    // degrees: clockwise from twelve o'clock.
    private void drawHand(Canvas canvas, float cx, float cy, float degrees, float length, float width) {
        double a = Math.toRadians(degrees);
        // Each hand sets its own width on the shared paint before drawing.
        paint.setStrokeWidth(width);
        canvas.drawLine(cx, cy, cx + (float) Math.sin(a) * length, cy - (float) Math.cos(a) * length, paint);
    }
}
