package net.lorvito.guide.utils.wheel;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives WheelView one TextView for each entry of an array.
 */
public class ArrayWheelAdapter<T> {

	private Context context;
	private T[] items;
	private int textSize = 18;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Styles an item's TextView: centred, one line, the text size of setTextSize (sp).
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF212121);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine(true);
		view.setTextSize(textSize);
	}

	/**
	 * Returns the view of item index, reusing cachedView when it is a TextView; null outside the
	 * array.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		TextView view = (cachedView instanceof TextView) ? (TextView) cachedView : new TextView(context);
		view.setText(items[index].toString());
		configureTextView(view);
		return view;
	}
}
