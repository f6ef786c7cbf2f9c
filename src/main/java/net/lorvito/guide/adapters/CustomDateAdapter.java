/*
 * Builds the list of days once, in the constructor, and keeps a single selected index.
 * setSelectedPosition moves that index, rewrites the month label and rebinds the two affected
 * rows. onBindViewHolder draws each day as weekday and day number, marking and animating only the
 * selected one. DatePagerFragmentAdapter reads getItem and getItemCount to make one page per day.
 */
package net.lorvito.guide.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lorvito.guide.R;
import net.lorvito.guide.models.DateItem;

/**
 * One item per day from start to end, each at midnight. The selected day is marked (and animated
 * when an animation is set), and the month TextView shows the selected day's month.
 */
public class CustomDateAdapter extends RecyclerView.Adapter<CustomDateAdapter.ViewHolder> {

    /**
     * Built with the device's default locale, so month and weekday names follow its language.
     */
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat WEEK_FORMAT = new SimpleDateFormat("EEE");
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("d");

    private List<DateItem> datas = new ArrayList<>();
    private TextView month_txt;
    private Animation animation;
    private int selected;

    public CustomDateAdapter(Date start, Date end, TextView month_txt, Date defaultDate) {
        this.month_txt = month_txt;
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Loops while the day is not after end, so end's own day is included; for example, start
        // Monday 15:00 and end Wednesday 10:00 give Monday, Tuesday and Wednesday.
        while (!cal.getTime().after(end)) {
            // selected ends on the last day whose midnight is not after defaultDate, that is,
            // defaultDate's own day. It stays 0 if defaultDate is before start, and it becomes the
            // last index if defaultDate is after end.
            if (!cal.getTime().after(defaultDate)) {
                selected = datas.size();
            }
            datas.add(new DateItem(cal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Needs at least one day: if end is before start's midnight, datas is empty and get
        // throws.
        month_txt.setText(MONTH_FORMAT.format(datas.get(selected).getDate()));
    }

    public void setCurrentViewAnimation(Animation animation) {
        this.animation = animation;
        // Rebinding only the selected row is what starts the animation on it.
        notifyItemChanged(selected);
    }

    public DateItem getItem(int position) {
        return datas.get(position);
    }

    public int getSelectedPosition() {
        return selected;
    }

    public void setSelectedPosition(int position) {
        int old = selected;
        selected = position;
        month_txt.setText(MONTH_FORMAT.format(datas.get(position).getDate()));
        // Both rows are rebound: the old one loses its selected state and animation, and the new
        // one gains them.
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.booking_date_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Date date = datas.get(position).getDate();
        holder.week_txt.setText(WEEK_FORMAT.format(date));
        holder.day_txt.setText(DAY_FORMAT.format(date));
        // Views are recycled, so every bind sets the selected state and either starts or clears
        // the animation; otherwise a reused view could keep another day's state.
        holder.itemView.setSelected(position == selected);
        if (position == selected && animation != null) {
            holder.itemView.startAnimation(animation);
        } else {
            holder.itemView.clearAnimation();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView week_txt, day_txt;

        ViewHolder(View view) {
            super(view);
            week_txt = (TextView) view.findViewById(R.id.booking_date_item_week);
            day_txt = (TextView) view.findViewById(R.id.booking_date_item_day);
        }
    }
}
