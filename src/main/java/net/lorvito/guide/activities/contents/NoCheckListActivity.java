/*
 * Lists users fetched from the server for the "cid" and "flag" extras. onCreate attaches an empty
 * adapter, then starts the noCheckUser task. That task shows a loading dialog and posts uid, cid
 * and flag off the main thread. Back on the main thread, it either fills the list or shows a
 * toast. The flag defaults to 1 when the extra is absent, and NoCheckUserActivity opens this
 * screen with 2.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.adapters.NoCheckListAdapter;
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

public class NoCheckListActivity extends Activity {
    private String cid;
    private TextView back_txt;
    private ListView listView;
    private NoCheckListAdapter adapter;
    /**
     * Backing list for the adapter. It is only appended to and is filled once per task run.
     */
    private List<CheckModel> datas;
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_check_list);

        datas = new ArrayList<>();

        cid = getIntent().getStringExtra("cid");
        flag = getIntent().getIntExtra("flag", 1);

        back_txt = (TextView) findViewById(R.id.no_list_back);
        listView = (ListView) findViewById(R.id.no_check_list);

        adapter = new NoCheckListAdapter(this, datas);
        listView.setAdapter(adapter);

        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

        // The task starts after the list and adapter exist, because onPostExecute writes into
        // datas and listView.
        new noCheckUser().execute();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    class noCheckUser extends AsyncTask<String, Void, Map> {
        /**
         * Created in onPreExecute on the main thread and dismissed first in onPostExecute,
         * whatever the outcome.
         */
        ProgressLoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressLoadingDialog(NoCheckListActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... strings) {

            final String dataUrl = RecApp.makeUrl(getResources().getString(R.string.url_no_check_user));

            final Map send = RecApp.instance.send_map();
            // The uid comes from the stored login record, so a login entry must exist before this
            // screen runs.
            send.put("uid", ((LoginModel) RecApp.preference.get(Constents.LOGIN_INFO)).getUid());
            send.put("cid", cid);
            send.put("flag", flag);

            final ClientHttpRequestFactory factory = RecApp.clientHttpRequestFactory();
            final RestTemplate rest = new RestTemplate(factory);
            // The JSON converter lets the reply be read into a Map, and the form converter is
            // added alongside it.
            rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            rest.getMessageConverters().add(new FormHttpMessageConverter());

            Map map = null;
            try {
                // Any RestClientException leaves map null, so failures reach onPostExecute as a
                // null result.
                map = rest.postForObject(dataUrl, send, Map.class);

            } catch (RestClientException e) {
                // a null result is reported as a network problem in onPostExecute
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map map) {
            progressDialog.dismiss();

            if (map != null) {

                // The reply must carry "code" as an integer. Zero means success, and any other
                // value shows the server's "message" as a long toast.
                int result = (int) map.get("code");

                if (result == 0) {

                    if (map.get("data") != null) {
                        List<Map> maps = (List<Map>) map.get("data");
                        // An empty or absent "data" list leaves the initial empty adapter in place
                        // with no message.
                        if (maps.size() > 0) {
                            for (int i = 0; i < maps.size(); i++) {

                                Map mp = maps.get(i);

                                // Each entry needs string values for username, phone and image.
                                // The fourth CheckModel field is always the empty string here.
                                datas.add(new CheckModel((String) mp.get("username"), (String) mp.get("phone"),(String) mp.get("image"), ""));

                            }
                            // A new adapter over the same datas list is set, so the ListView
                            // redraws with the added rows.
                            adapter = new NoCheckListAdapter(NoCheckListActivity.this, datas);
                            listView.setAdapter(adapter);
                        }
                    }

                } else {
                    Toast.makeText(NoCheckListActivity.this, (String) map.get("message"), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(NoCheckListActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
