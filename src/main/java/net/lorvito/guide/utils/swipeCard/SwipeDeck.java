package net.lorvito.guide.utils.swipeCard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A stack of the adapter's card views, the first item on top. The top card follows a sideways
 * drag; let go past a third of the deck's width, it is taken away and the next card is on top.
 * A tap is left to the card's own click listener.
 */
public class SwipeDeck extends FrameLayout {

    private static final int NUMBER_OF_CARDS = 3;

    private Adapter adapter;
    private int top;
    private float downX;
    private boolean dragging;
    private int touchSlop;

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        top = 0;
        fillDeck();
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
    }

    // The top card is the last child added, so it is drawn and touched first.
    private void fillDeck() {
        removeAllViews();
        for (int i = Math.min(top + NUMBER_OF_CARDS, adapter.getCount()) - 1; i >= top; i--) {
            addView(adapter.getView(i, null, this));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = getChildAt(getChildCount() - 1);
        if (card == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                card.setTranslationX(dx);
                card.setRotation(dx / 20);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3) {
                    top++;
                    fillDeck();
                } else {
                    card.setTranslationX(0);
                    card.setRotation(0);
                }
                break;
        }
        return true;
    }
}
