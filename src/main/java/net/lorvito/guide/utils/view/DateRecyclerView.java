/*
 * Keeps a horizontal date strip and a ViewPager on the same index. Each attached date view gets a
 * click listener that turns the pager to that adapter position. A page listener on the pager marks
 * that page's date selected in the adapter and scrolls the strip to it. The optional
 * DatePickerListener hears clicks and every pager event. setAdapter must come before setPager,
 * which reads the adapter's selected position, and a click needs the pager set.
 */
package net.lorvito.guide.utils.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import net.lorvito.guide.adapters.CustomDateAdapter;
import net.lorvito.guide.models.DateItem;

/**
 * A horizontal strip of dates kept in step with a ViewPager: a click on a date turns the pager to
 * its page, and a page turn selects its date.
 */
public class DateRecyclerView extends RecyclerView {

    public interface DatePickerListener {
        void onDatePickerItemClick(DateItem dateItem, int position);

        void onDatePickerPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onDatePickerPageSelected(int position);

        void onDatePickerPageStateChanged(int position);
    }

    private CustomDateAdapter adapter;
    private ViewPager pager;
    private DatePickerListener listener;

    public DateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set again on every attach, since recycled views are reattached; the position is
                // read at click time, so a reused view reports the item it shows now.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getChildAdapterPosition(v);
                        // NO_POSITION while the view is being removed or before a changed adapter
                        // is laid out; such a click does nothing.
                        if (position == NO_POSITION) {
                            return;
                        }
                        // When the page changes, the pager's onPageSelected below updates the
                        // adapter's selection and scrolls the strip; this click handler does
                        // neither itself.
                        pager.setCurrentItem(position);
                        if (listener != null) {
                            listener.onDatePickerItemClick(adapter.getItem(position), position);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setAdapter(CustomDateAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        // The strip opens with the selected date in view, jumping there without animation.
        scrollToPosition(adapter.getSelectedPosition());
    }

    public CustomDateAdapter getDateAdapter() {
        return adapter;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
        // Done before the page listener is added, so this first move is not passed to
        // onPageSelected or the DatePickerListener.
        pager.setCurrentItem(adapter.getSelectedPosition(), false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) {
                    listener.onDatePickerPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The adapter holds the selection; the strip itself only scrolls to it.
                adapter.setSelectedPosition(position);
                smoothScrollToPosition(position);
                if (listener != null) {
                    listener.onDatePickerPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onDatePickerPageStateChanged(state);
                }
            }
        });
    }

    public void setDatePickerListener(DatePickerListener listener) {
        this.listener = listener;
    }
}
