/*
 * Shows the bookable time slots for one museum and date, and lets the user choose how many places
 * to book in a selected slot. On view creation a background task posts the user id, museum id and
 * date to the server and fills the list from the reply. Choosing a slot opens a counter bounded by
 * that slot's free places. Every change to the count is reported to the hosting BookingActivity,
 * which can call refreshListView to subtract booked places. The date and museum id are kept in
 * plain fields that newInstance sets and the saved state restores.
 */
package net.lorvito.guide.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.BookingActivity;
import net.lorvito.guide.adapters.BookingListAdapter;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.BookingModel;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class BookingFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {

    private int pos;
    private String sel_date,time;
    private int sel_num;
    private static final String DATE_PICKER_DATE_KEY = "date_picker_date_key";
    private static final String MID = "museum_id";
    private String mid;


    /**
     * position is not stored. The date is kept as the decimal text of the long, and onCreateView
     * parses it back. The values sit in fields rather than arguments, so only onSaveInstanceState
     * carries them across re-creation.
     */
    public static BookingFragment newInstance(int position, long date,String mid) {
        BookingFragment frag = new BookingFragment();
        frag.sel_date = String.valueOf(date);
        frag.mid = mid;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the system re-creates the fragment these fields start empty, so they are read back
        // from the bundle that onSaveInstanceState wrote.
        if (savedInstanceState != null && savedInstanceState.containsKey(DATE_PICKER_DATE_KEY)) {
            sel_date = savedInstanceState.getString(DATE_PICKER_DATE_KEY);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(MID)) {
            mid = savedInstanceState.getString(MID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DATE_PICKER_DATE_KEY, sel_date);
        outState.putString(MID,mid);

    }
    private ImageView close_btn;
    private Button dec_btn;
    private  Button inc_btn;
    private TextView val_txt;
    private TextView num_txt;
    private LinearLayout booking_lay;

    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy");
    private ListView listView;
    private BookingListAdapter adapter;
    private List<BookingModel> datas;
    private BookingActivity booking_act;
    /**
     * num is the count chosen for the current slot, kept between 0 and sel_num, which is the
     * number of free places in that slot.
     */
    private int num;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View content = inflater.inflate(R.layout.fragment_booking, container, false);

        datas = new ArrayList<>();

        // Long.parseLong throws NumberFormatException if sel_date is null or is not the text of a
        // long.
        long date = Long.parseLong(sel_date);
        booking_lay = (LinearLayout) content.findViewById(R.id.booking_num_lay);
        val_txt = (TextView) content.findViewById(R.id.booking_pay_txt);
        val_txt.setText(getString(R.string.label_schedule_pay, "15"));
        listView = (ListView) content.findViewById(R.id.booking_list);
        adapter = new BookingListAdapter(getActivity(),datas);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        close_btn = (ImageView) content.findViewById(R.id.booking_num_close);
        close_btn.setOnClickListener(this);
        dec_btn = (Button) content.findViewById(R.id.booking_num_dec);
        dec_btn.setOnClickListener(this);
        inc_btn = (Button) content.findViewById(R.id.booking_num_inc);
        inc_btn.setOnClickListener(this);
        num_txt = (TextView) content.findViewById(R.id.booking_num_value);
        // The request is sent with this page's date, sel_date.
        new viewBooking().execute(sel_date);

        // The cast throws ClassCastException under any other host activity. Every count change is
        // reported through this reference.
        booking_act = (BookingActivity) getActivity();
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.booking_num_close:
                booking_lay.setVisibility(View.GONE);
                break;
            case R.id.booking_num_dec:
                // The decrement stops at 0 and the increment at sel_num, so with 3 free places the
                // counter runs from 0 to 3. Each accepted change reports the slot index, count,
                // time and date to the activity.
                if(num>0){
                    num--;
                    num_txt.setText(String.valueOf(num));
                    booking_act.getBookingNum(pos,num,time,sel_date,this);
                }
                break;
            case R.id.booking_num_inc:
                if(num<sel_num) {
                    num++;
                    num_txt.setText(String.valueOf(num));
                    booking_act.getBookingNum(pos,num,time,sel_date,this);
                }
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            listView.smoothScrollToPosition(position);
            booking_lay.setVisibility(View.VISIBLE);
            view.setSelected(true);
            // Selecting a slot resets the count to 0 and reports that at once, so the activity's
            // state matches the newly chosen slot.
            sel_num = datas.get(position).getNum();
            time  = datas.get(position).getTime();
            pos = position;
            num =0;
            num_txt.setText(String.valueOf(num));
            booking_act.getBookingNum(pos,num,time,sel_date,this);



    }
    /**
     * Subtracts num_val booked places from the slot at position and sets a new adapter so the list
     * redraws. For example, a slot with 5 places and num_val 2 then shows 3. position must be a
     * valid index into datas.
     */
    public void refreshListView(int position,int num_val){
        datas.get(position).setNum(datas.get(position).getNum()-num_val);
        adapter = new BookingListAdapter(getActivity(),datas);
        listView.setAdapter(adapter);
    }
    /**
     * Takes the date as its single argument and yields the decoded reply map, or null when the
     * request fails.
     */
    class viewBooking extends AsyncTask<String, Void, Map> {
        ProgressLoadingDialog progressDialog;
        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the request and dismissed in
            // onPostExecute whatever the outcome.
            progressDialog = new ProgressLoadingDialog(getActivity());
            progressDialog.show();
        }
        @Override
        protected Map doInBackground(String... strings) {

            // The application's resources, as a page left meanwhile has none.
            final String dataUrl = RecApp.makeUrl(RecApp.instance.getString(R.string.url_view_booking_data));
            Map send = RecApp.instance.send_map();
            // Expects a LoginModel stored under LOGIN_INFO; without one, this line throws on the
            // background thread.
            send.put("uid", ((LoginModel) RecApp.preference.get(Constents.LOGIN_INFO)).getUid());
            send.put("mid",mid);
            send.put("date",strings[0]);

            ClientHttpRequestFactory factory = RecApp.clientHttpRequestFactory();
            RestTemplate rest = new RestTemplate(factory);

            // Registered so the JSON reply can be read into a plain Map.
            rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            rest.getMessageConverters().add(new FormHttpMessageConverter());
            Map map = null;

            try {
                // Any RestClientException, including HTTP error statuses and connection failures,
                // leaves map null, and onPostExecute reports that as a network problem.
                map = rest.postForObject(dataUrl, send, Map.class);


            } catch (RestClientException e) {
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map map) {

            progressDialog.dismiss();
            // A page left before its answer came has no activity to show it in.
            if (!isAdded())
                return;
            if (map != null) {
                // A code of 0 means success; any other code shows the server's message text in a
                // toast.
                int result = (int)map.get("code");
                if (result == 0) {
                    if(map.get("data")!=null){
                        List<Map> maps = (List<Map>) map.get("data");
                        // Each entry in data must hold a string time and an integer num. The
                        // entries are appended to datas and a new adapter is set so the list
                        // redraws; an empty or missing list leaves the view as it was.
                        if(maps.size()>0) {
                            for (int i = 0; i < maps.size(); i++) {
                                Map mp = maps.get(i);
                                datas.add(new BookingModel((String) mp.get("time"),(int)mp.get("num")));
                            }
                            adapter = new BookingListAdapter(getActivity(),datas);
                            listView.setAdapter(adapter);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), (String) map.get("message"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
