/*
 * Signs a user in by phone and password. onClick checks that both fields are filled and runs the
 * login task. The task's doInBackground posts the two values to the login address on a worker
 * thread, and onPostExecute acts on the reply back on the main thread. On code 0 the reply becomes
 * a LoginModel that is stored in RecApp's preference, its topic is copied to RecApp,
 * NotificationService starts and MenuCatActivity opens. Any other reply, or none, ends in a toast.
 */
package net.lorvito.guide.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.MenuCatActivity;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.NotificationService;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Login with phone and password. The answer is handled as WXEntryActivity.loginWX does: code 0
 * stores the login, starts NotificationService and opens the menu.
 */
public class NetLoginActivity extends Activity implements View.OnClickListener {

    /**
     * Found once in onCreate; onClick reads the two EditTexts' text afresh on each click.
     */
    private TextView back_txt;
    private EditText phone_txt;
    private EditText pass_txt;
    private Button login_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_login);
        // The back text and the login button share this activity as listener, and onClick tells
        // them apart by view id.
        back_txt = (TextView)findViewById(R.id.net_login_back);
        back_txt.setOnClickListener(this);
        phone_txt = (EditText)findViewById(R.id.net_login_phone);
        pass_txt = (EditText)findViewById(R.id.net_login_pass);
        login_btn = (Button)findViewById(R.id.net_login_btn);
        login_btn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super, so the slide-right animation replaces the default close transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.net_login_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            case R.id.net_login_btn:
                // Phone is checked before password, so when both are empty only the phone field
                // shows an error.
                if(phone_txt.getText().toString().isEmpty()){
                    phone_txt.setError(getString(R.string.net_login_input_phone));
                    Toast.makeText(NetLoginActivity.this,getString(R.string.net_login_input_phone),Toast.LENGTH_SHORT).show();
                }else if(pass_txt.getText().toString().isEmpty()){
                    pass_txt.setError(getString(R.string.net_login_input_pass));
                    Toast.makeText(NetLoginActivity.this,getString(R.string.net_login_input_pass),Toast.LENGTH_SHORT).show();
                }else{
                    // A new task object is made on each click, since an AsyncTask instance runs
                    // only once; phone and password are passed in this order to match params[0]
                    // and params[1].
                    new login().execute(phone_txt.getText().toString(), pass_txt.getText().toString());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Posts phone and password to url_user_login. Another code shows the server's message; no
     * answer shows confirm_network.
     */
    class login extends AsyncTask<String, Void, Map> {
        /**
         * Created in onPreExecute on the main thread and dismissed in onPostExecute, so it stays
         * up for the whole request.
         */
        ProgressLoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressLoadingDialog(NetLoginActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... params) {
            // The request address is the url_user_login string after RecApp.makeUrl.
            String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_user_login));
            // Starts from the map RecApp.send_map returns and adds phone and password to it.
            Map map = RecApp.instance.send_map();
            map.put("phone", params[0]);
            map.put("password", params[1]);
            ClientHttpRequestFactory requestFactory = RecApp.instance.clientHttpRequestFactory();
            RestTemplate template = new RestTemplate(requestFactory);
            // The Jackson converter lets a JSON reply be read as a Map; the form converter handles
            // form bodies.
            template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            template.getMessageConverters().add(new FormHttpMessageConverter());
            Map res_map = null;
            // Any RestClientException, such as no connection, a timeout or an error status, leaves
            // res_map null, which onPostExecute reports with confirm_network.
            try {
                res_map = template.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
            }
            return res_map;
        }

        @Override
        protected void onPostExecute(Map result) {
            // Dismissed first, so the dialog closes on every path: success, a server message or no
            // reply.
            progressDialog.dismiss();
            if (result != null) {
                int code = (Integer) result.get("code");
                if (code == 0) {
                    // tflag chooses the source of the local time: the server's local_* fields when
                    // true, the device clock when false.
                    boolean tflag = (Boolean) result.get("tflag");
                    LoginModel model = new LoginModel();
                    model.setBei_date((String) result.get("bei_date"));
                    model.setBei_hour((Integer) result.get("bei_hour"));
                    model.setBei_min((Integer) result.get("bei_minute"));
                    // The bei_* fields are taken from the reply whatever tflag is.
                    model.setBei_sec((Integer) result.get("bei_second"));

                    if (tflag) {
                        model.setLo_date((String) result.get("local_date"));
                        model.setLo_hour((Integer) result.get("local_hour"));
                        model.setLo_min((Integer) result.get("local_minute"));
                        model.setLo_sec((Integer) result.get("local_second"));
                    } else {
                        // On the device path, lo_date holds the current time in epoch milliseconds
                        // as text rather than a date string, while hour, minute and second are the
                        // device's local fields.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        model.setLo_date(String.valueOf(cal.getTimeInMillis()));
                        model.setLo_hour(cal.get(Calendar.HOUR_OF_DAY));
                        model.setLo_min(cal.get(Calendar.MINUTE));
                        model.setLo_sec(cal.get(Calendar.SECOND));
                    }

                    model.setName((String) result.get("cname"));
                    model.setPhone((String) result.get("phone"));
                    model.setUid((String) result.get("uid"));
                    model.setUser_name((String) result.get("username"));
                    model.setTopic((String) result.get("topic"));
                    model.setWifi((String) result.get("wifi"));
                    model.setAddr((String) result.get("local_addr"));

                    // RecPreference serializes the model, so it survives a restart;
                    // RestartReceiver reads it back under the same key.
                    RecApp.instance.preference.put(Constents.LOGIN_INFO, model);
                    // The topic is set on RecApp before the service starts, the same order
                    // RestartReceiver keeps.
                    RecApp.instance.topic = model.getTopic();

                    startService(new Intent(NetLoginActivity.this, NotificationService.class));

                    Intent intent_menu = new Intent(NetLoginActivity.this, MenuCatActivity.class);
                    startActivity(intent_menu);
                    // Slide-left for moving forward, the reverse of the transition used when going
                    // back.
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    Toast.makeText(NetLoginActivity.this, (String) result.get("message"), Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached only when doInBackground returned null, that is, after a
                // RestClientException.
                Toast.makeText(NetLoginActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
