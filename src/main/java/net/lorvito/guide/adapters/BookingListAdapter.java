/*
 * Backs a list of booking slots in which each row shows a slot's time and, based on its remaining
 * count, either a red full label or a gray count text. Row views are inflated once and then
 * reused, and every getView call rewrites both text views so a recycled row keeps none of an
 * earlier slot's values.
 */
package net.lorvito.guide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.lorvito.guide.R;
import net.lorvito.guide.models.BookingModel;

public class BookingListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Reassigned on every getView call, so it only holds the view of the row bound most recently.
     */
    private TextView time ;
    private TextView num;
    private Context context;
    private List<BookingModel> datas;

    public BookingListAdapter(Context context, List<BookingModel> datas) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.datas = datas;
    }

    public void selectItem(int position) {

    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_booking_item, parent, false);
        }

        time = (TextView) convertView.findViewById(R.id.booking_list_item_time);
        time.setText(datas.get(position).getTime());

        num = (TextView) convertView.findViewById(R.id.booking_list_item_num);
        // A count of zero means no places are left. For example, getNum() 0 shows the full label,
        // while 3 is formatted into label_booking_num.
        if (datas.get(position).getNum() == 0) {
            num.setText(context.getString(R.string.label_booking_full));
            num.setTextColor(Color.RED);
        }
        else {
            num.setText(context.getString(R.string.label_booking_num, datas.get(position).getNum()));
            // Both branches set the color because a reused row may have been turned red by an
            // earlier bind.
            num.setTextColor(context.getResources().getColor(R.color.txt_gray_color));
        }

        return convertView;
    }
}
