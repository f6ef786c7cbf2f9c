package net.lorvito.guide.utils.wheel;

/**
 * Called by WheelView when its current item changes.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
