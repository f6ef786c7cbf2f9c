/*
 * Third registration step: shows the phone number saved under PHONE_INFO, lets the user ask the
 * server to send a verification code, and submits the code the user types. Both requests run as
 * AsyncTasks that post a form through a RestTemplate off the UI thread and show a loading dialog
 * until the reply arrives. If the submit request gets a reply with code 0, the entered code is
 * stored in RecApp.verify_code and the flow moves on to RegisterFourActivity, closing this screen.
 * Any other outcome keeps the user here and shows a toast.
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

import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.PhoneModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RegisterThirdActivity extends Activity implements View.OnClickListener{

    private TextView              back_txt;

    private TextView              phone_txt;
    private EditText              verify_txt;

    private Button                verify_btn;
    private Button                next_btn;

    /**
     * Phone record read once in onCreate; its code and phone fill the label, and its phone and id
     * are sent with both requests.
     */
    private PhoneModel            model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_third);

        // The stored object is cast to PhoneModel, so an earlier step must have saved one under
        // PHONE_INFO; without it model stays null and the label line below throws.
        model = (PhoneModel) RecApp.instance.preference.get(Constents.PHONE_INFO);

        back_txt      = (TextView) findViewById(R.id.third_back);
        back_txt.setOnClickListener(this);

        phone_txt     = (TextView) findViewById(R.id.third_phone_label);
        // The label joins a plus sign, the code and the number with no separator, e.g. code 44 and
        // phone 7700 give +447700.
        phone_txt.setText("+" + model.getCode() + model.getPhone());

        verify_txt    = (EditText) findViewById(R.id.third_verify);

        verify_btn    = (Button) findViewById(R.id.third_send_btn);
        verify_btn.setOnClickListener(this);
        next_btn      = (Button) findViewById(R.id.third_next_btn);
        next_btn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide animation as the back label, so both ways of leaving look alike.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.third_back:
                this.finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.third_next_btn:
                // An empty field blocks the request and flags the field; the text is not trimmed,
                // so a single space counts as input.
                if(verify_txt.getText().toString().isEmpty()) {
                    verify_txt.setError(getString(R.string.input_verify));
                    Toast.makeText(this, getString(R.string.input_verify), Toast.LENGTH_SHORT).show();
                } else {
                    // Arguments are positional: params[0] phone, params[1] id, params[2] the typed
                    // code, matching the keys filled in verifyCode.
                    new verifyCode().execute(model.getPhone(), model.getId(), verify_txt.getText().toString());
                }
                break;
            case R.id.third_send_btn:
                new getVerify().execute(model.getPhone(), model.getId());
                break;
        }
    }

    /**
     * Submits the typed code; only its reply decides whether registration advances.
     */
    class verifyCode extends AsyncTask<String, Void, Map> {
        ProgressLoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressLoadingDialog(RegisterThirdActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... params) {
            String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_set_verify));

            // The model id travels under the form key area, next to phone and code.
            Map map = RecApp.instance.send_map();
            map.put("phone", params[0]);
            map.put("area", params[1]);
            map.put("code", params[2]);

            ClientHttpRequestFactory clientHttpRequestFactory = RecApp.instance.clientHttpRequestFactory();
            RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);

            // Both converters are appended after the template's defaults; Jackson turns the JSON
            // reply into the Map returned here.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map response = null;
            try {
                response = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            if(response != null) {
                // Code 0 means accepted, e.g. a reply with code 0 opens RegisterFourActivity while
                // code 1 only shows error_110.
                int code = (int)response.get("code");
                if(code == 0) {
                    // The field is read again here on the UI thread, so any edits made while the
                    // request ran are what get stored.
                    RecApp.instance.verify_code = verify_txt.getText().toString();
                    Intent intent = new Intent(RegisterThirdActivity.this, RegisterFourActivity.class);
                    startActivity(intent);
                    RegisterThirdActivity.this.finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                } else {
                    Toast.makeText(RegisterThirdActivity.this, getString(R.string.error_110), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(RegisterThirdActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server to send a code to the phone; the screen does not change whatever the reply.
     */
    class getVerify extends AsyncTask<String, Void, Map> {
        ProgressLoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressLoadingDialog(RegisterThirdActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... params) {
            String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_get_verify_code));

            Map map = RecApp.instance.send_map();
            map.put("phone", params[0]);
            map.put("area", params[1]);

            ClientHttpRequestFactory clientHttpRequestFactory = RecApp.instance.clientHttpRequestFactory();
            RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map response = null;
            try {
                response = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            // Success and failure both toast the server's message text; only a null reply uses the
            // network string.
            if(response != null) {
                int code = (int)response.get("code");
                if(code == 0) {
                    Toast.makeText(RegisterThirdActivity.this, response.get("message").toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RegisterThirdActivity.this, response.get("message").toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(RegisterThirdActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
