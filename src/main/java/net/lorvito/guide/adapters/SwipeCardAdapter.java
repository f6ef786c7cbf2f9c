/*
 * Supplies card views that each show an image, title and intro from a booking card model. Tapping
 * a card opens MuseumActivity and passes that card's fields as intent extras. Each view is
 * inflated once, reused, and fully rebound with a fresh click listener on every getView call.
 */
package net.lorvito.guide.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.MuseumActivity;
import net.lorvito.guide.models.BookingCardModel;

public class SwipeCardAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<BookingCardModel> datas;


    public SwipeCardAdapter(Context context, List<BookingCardModel> datas) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.swip_card_item, parent, false);
        }

        ImageView img = (ImageView) convertView.findViewById(R.id.swipe_card_item_img);
        // The image loads asynchronously, with no placeholder set.
        Picasso.with(context).load(datas.get(position).getImage()).into(img);

        TextView title = (TextView) convertView.findViewById(R.id.swipe_card_item_title);
        title.setText(datas.get(position).getName());

        TextView cont = (TextView) convertView.findViewById(R.id.swipe_card_item_content);
        cont.setText(datas.get(position).getIntro());

        // The whole card is clickable. The new listener captures the current position, so a
        // recycled view opens the card it now shows rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MuseumActivity.class);
                // The extras carry the card's id, music, name, image and intro under these key
                // strings, and the opened activity has to read the same names.
                intent.putExtra("mid", datas.get(position).getId());
                intent.putExtra("music", datas.get(position).getMusic());
                intent.putExtra("title", datas.get(position).getName());
                intent.putExtra("img", datas.get(position).getImage());
                intent.putExtra("content", datas.get(position).getIntro());
                v.getContext().startActivity(intent);
            }
        });

        return convertView;
    }
}
