/*
 * Fills a list with entries that each show an image, name, dist text and phone. It uses the same
 * model type as the check list but has no click action. Row views are inflated once per recycled
 * view and rebound on each getView call.
 */
package net.lorvito.guide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.lorvito.guide.R;
import net.lorvito.guide.models.CheckModel;

public class NoCheckListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<CheckModel> datas;


    public NoCheckListAdapter(Context context, List<CheckModel> datas) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.datas = datas;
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
        // Positions serve as ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_no_check_item, parent, false);

        ImageView img = (ImageView) convertView.findViewById(R.id.no_check_item_img);
        // The default icon shows while the image loads and stays if the load fails, so a reused
        // row never keeps the previous entry's picture.
        Picasso.with(context).load(datas.get(position).getImg())
                .placeholder(R.drawable.icon_default)
                .error(R.drawable.icon_default)
                .into(img);

        TextView name = (TextView) convertView.findViewById(R.id.no_check_item_name);
        name.setText(datas.get(position).getName());

        TextView dist = (TextView) convertView.findViewById(R.id.no_check_item_dist);
        dist.setText(datas.get(position).getDist());

        TextView phone = (TextView) convertView.findViewById(R.id.no_check_item_phone);
        phone.setText(datas.get(position).getPhone());

        return convertView;
    }
}
