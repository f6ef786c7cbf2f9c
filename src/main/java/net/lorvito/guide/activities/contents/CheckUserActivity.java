/*
 * Shows the users of the current account as a list and lets the total button send one request over
 * them. On creation, getCheckUser posts the stored login uid to the url_guide_view address and
 * appends one CheckModel per returned entry to the shared datas list. The total button runs
 * setCheckUser, which posts the same uid to url_guide_req and, on success, clears the link flag of
 * every entry already loaded. Both tasks show a progress dialog while they run, rebuild the
 * adapter over datas, toast the server message on a non-zero code, and toast the network message
 * when no reply arrives.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.adapters.CheckListAdapter;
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

public class CheckUserActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Single list owned by the activity: getCheckUser appends to it and setCheckUser edits its
	 * entries, and every adapter is built over this same instance.
	 */
	private List<CheckModel> datas;
	private ListView check_list;
	private CheckListAdapter adapter;
	private TextView back_txt;
	private Button total_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_user);
		
		// Created before the adapter so the adapter can bind to it; it stays empty until the first
		// load succeeds.
		datas = new ArrayList<CheckModel>();
		
		back_txt = (TextView)findViewById(R.id.check_back);
		back_txt.setOnClickListener(this);
		
		total_btn = (Button)findViewById(R.id.check_total_btn);
		total_btn.setOnClickListener(this);
		
		check_list = (ListView)findViewById(R.id.check_list);
		adapter = new CheckListAdapter(this, datas);
		check_list.setAdapter(adapter);
		
		// The load runs once per creation of the screen.
		new getCheckUser().execute();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.check_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		case R.id.check_total_btn:
			// Each press starts a new request with its own progress dialog.
			new setCheckUser().execute();
			break;
		}
		
	}
	
	/**
	 * Posts the uid to url_guide_req; on code 0 it changes only local state, ignoring any other
	 * fields of the reply.
	 */
	class setCheckUser extends AsyncTask<String, Void, Map> {
		
		ProgressLoadingDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressLoadingDialog(CheckUserActivity.this);
			progressDialog.show();
		}
		
		
		@Override
		protected Map doInBackground(String... params) {
			
			String dataUrl = RecApp.makeUrl(getResources().getString(R.string.url_guide_req));
			// Login info must already be stored, because its uid is read without a null check.
			LoginModel model = (LoginModel)RecApp.preference.get(Constents.LOGIN_INFO);
			
			Map send = RecApp.instance.send_map();
			send.put("uid", model.getUid());
			
			ClientHttpRequestFactory clientFactory = RecApp.clientHttpRequestFactory();
			RestTemplate rest = new RestTemplate(clientFactory);
			// The JSON converter turns the reply body into the Map returned to onPostExecute.
			rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rest.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map map = null;
			try {
				map = rest.postForObject(dataUrl, send, Map.class);
			} catch (RestClientException e) {}
			return map;
		}
		
		
		@Override
		protected void onPostExecute(Map map) {
			progressDialog.dismiss();
			if(map != null) {
				// The reply must carry code as an Integer: 0 means success and any other value
				// shows the server's message.
				int result = (Integer)map.get("code");
				if(result == 0) {
					for(int i=0;i<datas.size();i++) {
						datas.get(i).setIs_link(false);
					}
					// A new adapter is set instead of changing the old one, so the list redraws
					// with the cleared flags.
					adapter = new CheckListAdapter(CheckUserActivity.this, datas);
					check_list.setAdapter(adapter);
				} else {
					Toast.makeText(CheckUserActivity.this, map.get("message").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(CheckUserActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
	
	/**
	 * Loads the user list from url_guide_view and adds it to datas.
	 */
	class getCheckUser extends AsyncTask<String, Void, Map> {
		
		ProgressLoadingDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressLoadingDialog(CheckUserActivity.this);
			progressDialog.show();
		}
		
		
		@Override
		protected Map doInBackground(String... params) {
			
			String dataUrl = RecApp.makeUrl(getResources().getString(R.string.url_guide_view));
			LoginModel model = (LoginModel)RecApp.preference.get(Constents.LOGIN_INFO);
			
			Map send = RecApp.instance.send_map();
			send.put("uid", model.getUid());
			
			ClientHttpRequestFactory clientFactory = RecApp.clientHttpRequestFactory();
			RestTemplate rest = new RestTemplate(clientFactory);
			rest.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			rest.getMessageConverters().add(new FormHttpMessageConverter());
			
			Map map = null;
			try {
				map = rest.postForObject(dataUrl, send, Map.class);
			} catch (RestClientException e) {}
			return map;
		}
		
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map map) {
			progressDialog.dismiss();
			if(map != null) {
				int result = (Integer)map.get("code");
				if(result == 0) {
					// A missing or empty data list leaves the screen unchanged and shows no
					// message.
					if(map.get("data") != null) {
						List<Map> maps = (List<Map>)map.get("data");
						if(maps.size() > 0) {
							for(int i=0;i<maps.size();i++) {
								Map mp = maps.get(i);
								// Each entry needs id, name, phone and image as strings and flag
								// as a Boolean; flag is unboxed, so it must be present.
								datas.add(new CheckModel((String)mp.get("id"), 
										(String)mp.get("name"), 
										(String)mp.get("phone"), 
										(String)mp.get("image"), 
										((Boolean)mp.get("flag")).booleanValue()));
							}
							adapter = new CheckListAdapter(CheckUserActivity.this, datas);
							check_list.setAdapter(adapter);
						}
					}
				} else {
					Toast.makeText(CheckUserActivity.this, map.get("message").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(CheckUserActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}

}
