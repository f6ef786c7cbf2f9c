/*
 * Shows people as rows with a photo, name and phone, and offers a button on rows still marked as
 * linkable. Clicking the button runs setCheckUser, which posts the logged-in uid and the row's id
 * as gid in the background. A zero response code marks the row unlinked and refreshes the list, so
 * the row swaps the button for the text. The adapter and the task share datas, and the task
 * changes an item on the main thread in onPostExecute.
 */
package net.lorvito.guide.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.CheckModel;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CheckListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds the caller's list itself, so the is_link change made by setCheckUser is visible to the
     * caller too.
     */
    private List<CheckModel> datas;


    public CheckListAdapter(Context context, List<CheckModel> datas) {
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

        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_check_item, parent, false);

        ImageView img = (ImageView) convertView.findViewById(R.id.check_list_item_img);
        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.with(context).load(datas.get(position).getImg()).into(img);

        TextView name = (TextView) convertView.findViewById(R.id.check_list_item_name);
        name.setText(datas.get(position).getName());

        TextView phone = (TextView) convertView.findViewById(R.id.check_list_item_phone);
        phone.setText(datas.get(position).getPhone());

        TextView link_txt = (TextView) convertView.findViewById(R.id.check_list_item_txt);
        Button link_btn = (Button) convertView.findViewById(R.id.check_list_item_btn);
        // is_link picks which of two views is shown: true shows the button and hides the text,
        // false does the reverse. Setting both views on every bind keeps recycled rows correct.
        if (datas.get(position).is_link()) {
            link_txt.setVisibility(View.GONE);
            link_btn.setVisibility(View.VISIBLE);
        }
        else {
            link_txt.setVisibility(View.VISIBLE);
            link_btn.setVisibility(View.GONE);
        }
        // A new listener is set on each bind and captures this position, so the task updates the
        // item the row currently shows.
        link_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new setCheckUser(position).execute(datas.get(position).getId());
            }
        });

        return convertView;
    }


    /**
     * AsyncTask instances run only once, so each click builds a new task. The constructor argument
     * tells it which row to update afterwards.
     */
    class setCheckUser extends AsyncTask<String, Void, Map> {

        /**
         * Index into datas of the clicked row, used once the response arrives.
         */
        private int posistion;

        ProgressLoadingDialog progressDialog;

        public setCheckUser(int posistion) {
            this.posistion = posistion;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the request starts. onPostExecute dismisses it on
            // every outcome.
            progressDialog = new ProgressLoadingDialog(context);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... strings) {

            // Runs off the main thread. strings[0] is the row id passed to execute.
            String dataUrl = RecApp.instance.makeUrl(context.getString(R.string.url_guide_req));
            LoginModel model = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
            Map send = RecApp.instance.send_map();
            send.put("uid", model.getUid());
            send.put("gid", strings[0]);
            ClientHttpRequestFactory factory = RecApp.instance.clientHttpRequestFactory();
            RestTemplate rest = new RestTemplate(factory);
            // The Jackson converter decodes the JSON response into the Map.class result, and the
            // form converter handles form-encoded bodies.
            rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            rest.getMessageConverters().add(new FormHttpMessageConverter());
            // Stays null when the request throws RestClientException. onPostExecute then closes
            // the dialog and shows the network message.
            Map map = null;
            try {
                map = rest.postForObject(dataUrl, send, Map.class);
            } catch (RestClientException e) {

            }
            return map;
        }

        @Override
        protected void onPostExecute(Map map) {
            progressDialog.dismiss();
            if (map != null) {
                // The code field decides the outcome: 0 is success, and any other value shows the
                // server's message in a long toast.
                int result = (int) map.get("code");
                if (result == 0) {
                    // Clearing is_link and notifying the adapter redraws the row, which now shows
                    // the text instead of the button.
                    datas.get(posistion).setIs_link(false);
                    notifyDataSetChanged();
                }else {
                    Toast.makeText(context, map.get("message").toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
