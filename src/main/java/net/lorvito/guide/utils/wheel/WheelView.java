package net.lorvito.guide.utils.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: shows the adapter's current item in a highlighted middle row with two items
 * above and below it, and turns by one item for each row height dragged.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private int itemHeight;
	private float lastY;
	// Pixels dragged since the wheel last turned; the rows follow the finger by this much.
	private int dragOffset = 0;
	private Paint centerPaint = new Paint();
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		centerPaint.setColor(0x331E6FB8);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		currentItem = Math.max(0, Math.min(currentItem, adapter.getItemsCount() - 1));
		buildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to index, kept within the adapter's items, and tells the changing listeners the old and
	 * the new index when it differs.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			buildItems();
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * Lays out one row above and one below the visible ones, so a drag never shows a gap; the view
	 * is scrolled by one row to hide them.
	 */
	private void buildItems() {
		int half = VISIBLE_ITEMS / 2 + 1;
		View[] rows = new View[VISIBLE_ITEMS + 2];
		for (int i = 0; i < rows.length; i++) {
			View item = adapter.getItem(currentItem - half + i, i < getChildCount() ? getChildAt(i) : null, this);
			rows[i] = (item != null) ? item : new View(getContext());
		}
		removeAllViews();
		for (View row : rows) {
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
		}
		scrollTo(0, itemHeight - dragOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(VISIBLE_ITEMS * itemHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int top = getScrollY() + VISIBLE_ITEMS / 2 * itemHeight;
		canvas.drawRect(0, top, getWidth(), top + itemHeight, centerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				dragOffset += (int) (event.getY() - lastY);
				lastY = event.getY();
				// Dragging down brings the earlier items into the middle.
				int steps = dragOffset / itemHeight;
				if (steps != 0) {
					dragOffset -= steps * itemHeight;
					setCurrentItem(currentItem - steps);
				}
				scrollTo(0, itemHeight - dragOffset);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Snap to the nearer item.
				int step = (Math.abs(dragOffset) > itemHeight / 2) ? Integer.signum(dragOffset) : 0;
				dragOffset = 0;
				setCurrentItem(currentItem - step);
				scrollTo(0, itemHeight);
				break;
		}
		return true;
	}
}
