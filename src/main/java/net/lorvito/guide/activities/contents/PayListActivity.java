/*
 * Shows the order summary for one booking and lets the user pick a payment method before
 * continuing to confirmation. onCreate reads the booking from the launching Intent, fills the
 * static labels, defaults the choice to the Alipay option, and starts payData to fetch the names
 * that the Intent does not carry. onClick swaps the two option icons and records the choice in
 * is_wx, or forwards num and pay to ConfirmPayActivity. payData runs the request off the main
 * thread and writes its result back into title_txt and name_txt, so those views must be bound
 * before it is executed.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class PayListActivity extends Activity implements View.OnClickListener {

    /**
     * Seat count and amount, both taken from the Intent and passed on unchanged to
     * ConfirmPayActivity.
     */
    private int num, pay;
    private TextView mode_txt, title_txt, name_txt, date_txt, time_txt, num_txt, region_txt, phone_txt, value_txt, back_txt;
    private Button done_btn;
    private ImageView option_ali, option_wx;
    private LinearLayout ali_lay, wx_lay;
    /**
     * Starts false, matching the Alipay icon that onCreate shows checked; only onClick changes it.
     */
    private boolean is_wx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_list);
        //init
        String date = getIntent().getStringExtra("date");
        // The "date" extra must be a decimal string of epoch milliseconds; a missing or
        // non-numeric value makes parseLong throw and the screen fails to open.
        long dt = Long.parseLong(date); //取时间
        Date day = new Date(dt); //转换为时间
        // Formatted in the device's default time zone, so the same millisecond value can show a
        // different day on devices in other zones.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String time = getIntent().getStringExtra("time");
        String mid = getIntent().getStringExtra("mid");
        // Both extras fall back to 1 when the caller did not put them.
        num = getIntent().getIntExtra("num", 1);
        pay = getIntent().getIntExtra("pay", 1);

        ali_lay = (LinearLayout)findViewById(R.id.pay_list_ali_lay);
        ali_lay.setOnClickListener(this);
        wx_lay = (LinearLayout)findViewById(R.id.pay_list_wx_lay);
        wx_lay.setOnClickListener(this);

        mode_txt = (TextView)findViewById(R.id.pay_list_time_mod);
        // The label is filled with a fixed 5 rather than a value from the Intent.
        mode_txt.setText(getString(R.string.label_pay_time, String.valueOf(5)));
        title_txt = (TextView)findViewById(R.id.pay_list_name);
        date_txt = (TextView)findViewById(R.id.pay_list_date);
        date_txt.setText(format.format(day));
        time_txt = (TextView)findViewById(R.id.pay_list_time);
        time_txt.setText(time);
        num_txt = (TextView)findViewById(R.id.pay_list_num);
        num_txt.setText(getString(R.string.label_pay_num, String.valueOf(num)));
        name_txt = (TextView)findViewById(R.id.pay_list_title);
        region_txt = (TextView)findViewById(R.id.pay_list_region);
        phone_txt = (TextView)findViewById(R.id.pay_list_phone);
        // A login record must already be stored under LOGIN_INFO; if it is absent, the getPhone
        // call on the null model throws.
        LoginModel model = (LoginModel) RecApp.preference.get(Constents.LOGIN_INFO);
        phone_txt.setText(model.getPhone());

        option_ali = (ImageView)findViewById(R.id.pay_list_option_alipay);
        Picasso.with(this).load(R.drawable.option_check).into(option_ali);
        option_wx = (ImageView)findViewById(R.id.pay_list_option_weixin);
        Picasso.with(this).load(R.drawable.option_null).into(option_wx);

        value_txt = (TextView)findViewById(R.id.pay_list_value);
        value_txt.setText(getString(R.string.label_pay_dol, String.valueOf(pay)));
        back_txt = (TextView)findViewById(R.id.pay_list_back);
        back_txt.setOnClickListener(this);

        done_btn = (Button)findViewById(R.id.pay_list_done);
        done_btn.setOnClickListener(this);

        // mid becomes params[0] in doInBackground; the views it updates are all bound above, so
        // this call must stay last.
        new payData().execute(mid);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_list_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.pay_list_ali_lay:
                Picasso.with(this).load(R.drawable.option_check).into(option_ali);
                Picasso.with(this).load(R.drawable.option_null).into(option_wx);
                is_wx = false;
                break;
            case R.id.pay_list_wx_lay:
                Picasso.with(this).load(R.drawable.option_null).into(option_ali);
                Picasso.with(this).load(R.drawable.option_check).into(option_wx);
                is_wx = true;
                break;
            case R.id.pay_list_done:
                Intent intent = new Intent(this, ConfirmPayActivity.class);
                intent.putExtra("num", num);
                intent.putExtra("pay", pay);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }
    }
    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so the loading
     * dialog shows before the request and is dismissed before any result or error is displayed.
     */
    class payData extends AsyncTask<String, Void, Map> {
        ProgressLoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressLoadingDialog(PayListActivity.this);
            progressDialog.show();
        }
        @Override
        protected Map doInBackground(String... params) {
            // Posts the user's uid and the booking's mid, read again from the stored login record,
            // and returns the decoded JSON as a Map, or null on failure.
            String dataUrl = RecApp.makeUrl(getResources().getString(R.string.url_view_pay_data));
            Map send =  RecApp.instance.send_map();
            LoginModel model = (LoginModel) RecApp.preference.get(Constents.LOGIN_INFO);
            send.put("uid", model.getUid());
            send.put("mid", params[0]);

            ClientHttpRequestFactory clientHttpRequestFactory = RecApp.clientHttpRequestFactory();
            RestTemplate rest = new RestTemplate(clientHttpRequestFactory);
            // The Jackson converter decodes the JSON reply into the Map; the form converter is
            // added for the request body.
            rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            rest.getMessageConverters().add(new FormHttpMessageConverter());
            Map response = null;
            try {
                // A RestClientException is swallowed so that response stays null, which
                // onPostExecute reports with the network-error toast instead of crashing.
                response = rest.postForObject(dataUrl, send, Map.class);
            } catch (RestClientException re) {
            }
            return response;
        }
        @Override
        protected void onPostExecute(Map response){
            progressDialog.dismiss();
            if (response != null) {
                // The cast unboxes the "code" entry, so it must arrive as a JSON integer; a
                // missing code or one sent as text throws here.
                int result = (int)response.get("code");
                if (result == 0) {
                    title_txt.setText((String)response.get("name"));
                    // Concatenates cname and name; if either key is missing its null is rendered
                    // as the text "null".
                    name_txt.setText((String)response.get("cname") + (String)response.get("name"));
                } else {
                    Toast.makeText(PayListActivity.this, (String)response.get("message"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(PayListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
