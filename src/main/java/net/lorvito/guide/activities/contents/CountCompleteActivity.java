/*
 * Runs a countdown while users answer a call, then moves to one of two result screens. onResume
 * either resumes the count kept by TimCountService or posts the uid to url_guide_call, stores the
 * returned cid and total, starts the service if it is not running, and starts a one-second Timer.
 * Each tick first checks the stored service info and opens TotalCheckActivity once the data and
 * msg numbers match. Otherwise it shows the remaining time and, when it reaches zero, opens
 * NoCheckUserActivity with the number of missing answers. The timer is cancelled on pause and
 * before either screen opens.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.apps.TimCountService;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.models.ServiceModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CountCompleteActivity extends Activity {
	
	/**
	 * Set to this screen in onCreate so other code can reach it.
	 */
	public static Activity count_act;
	private RelativeLayout cnt_lay;
	public TextView count_txt;
	public TextView time_txt;
	public static TimCountService time_service;
	private TextView back_txt;
	
	/**
	 * Seconds left; it becomes -1 after reaching zero so the zero branch runs only once.
	 */
	private int count;
	private int min;
	private int sec;
	private Timer T;
	
	// Static, so a new screen that resumes the service's countdown keeps its call's id and total.
	private static String cid;
	private static int total;
	
	@SuppressWarnings("unused")
	private Date dt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_count_complete);
		
		count_act = this;
		
		cnt_lay = (RelativeLayout)findViewById(R.id.count_lay);
		time_txt = (TextView)findViewById(R.id.count_time);
		count_txt = (TextView)findViewById(R.id.count_user_num);
		
		back_txt = (TextView)findViewById(R.id.count_back);
		back_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});
		
		dt = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, 15);
		dt = cal.getTime();
		
	}
	
	
	/**
	 * Matches by the fully qualified class name string, so renaming or moving TimCountService
	 * means changing this string too.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if("net.lorvito.guide.apps.TimCountService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Posts the update to the UI thread, so it may be called from any thread.
	 */
	public void setTextNum(final String txt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				count_txt.setText(txt);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		time_service = (TimCountService) TimCountService.time_service;
		if(time_service != null) {
			// Only a nonzero count in the service is resumed; otherwise a fresh countdown and a
			// new request start.
			if(time_service.getCount() != 0) {
				count = time_service.count;
				sec = 0;
				min = 0;
				
				if(T != null) T.cancel();
				T = new Timer();
				timerCount();
			} else {
				// 60 * 2 = 120 seconds, which the first tick shows as 00:02.00.
				count = 60 * 2;
				
				new countUser().execute();
			}
		} else {
			count = 60 * 2;
			
			new countUser().execute();
		}
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// No ticks run while the screen is hidden; onResume builds a new timer.
		if(T != null) {
			T.cancel();
			T.purge();
			T = null;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	
	private void timerCount() {
		// First run after 1000 ms, then every 1000 ms; TimerTask runs on the timer's thread, so
		// all work is posted to the UI thread.
		T.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if(RecApp.preference.get(Constents.SERVICE_INFO) != null) {
							ServiceModel model = (ServiceModel)RecApp.preference.get(Constents.SERVICE_INFO);
							// data and msg are stored as strings and must parse as integers, or
							// parseInt throws on the UI thread.
							int totalCount = Integer.parseInt(model.getData());
							int userCount = Integer.parseInt(model.getMsg());
							if((totalCount - userCount) == 0) {
								gotoConfirm();
							}
						}
						
						// Example: count 125 gives 2 minutes and 5 seconds, shown as 00:02.05, and
						// count becomes 124.
						if(count >= 1) {
							sec = count;
							if(sec >= 60) {
								min = sec / 60;
								sec = sec % 60;
							} else {
								min = 0;
								sec = sec % 60;
							}
							count--;
						} else if(count == 0) {
							sec = 0;
							min = 0;
							
							gotoCheck();
							// Set after leaving so any later tick skips both branches.
							count = -1;
						}
						time_txt.setText("00:"+String.format("%02d", min)+"."+String.format("%02d", sec));
					}
				});
			}
		}, 1000, 1000);
	}
	
	
	private void gotoCheck() {
		
		if(T != null) {
			T.cancel();
			T.purge();
			T = null;
		}
		
		// Stays 0 when no service info is stored; otherwise it is total minus msg, for example 10
		// - 7 = 3.
		int call_count = 0;
		if(RecApp.preference.get(Constents.SERVICE_INFO) != null) {
			ServiceModel model = (ServiceModel)RecApp.preference.get(Constents.SERVICE_INFO);
			int userCount = Integer.parseInt(model.getMsg());
			call_count = total - userCount;
		}
		
		Intent intent = new Intent(this, NoCheckUserActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("total", total);
		intent.putExtra("count", call_count);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}
	
	
	private void gotoConfirm() {
		
		if(T != null) {
			T.cancel();
			T.purge();
			T = null;
		}
		
		Intent intent = new Intent(this, TotalCheckActivity.class);
		// total goes out as a String here but as an int from gotoCheck, so each receiving screen
		// reads a different type.
		intent.putExtra("total", String.valueOf(total));
		intent.putExtra("cid", cid);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}
	
	
	class countUser extends AsyncTask<String, Void, Map> {
		
		ProgressLoadingDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressLoadingDialog(CountCompleteActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(String... params) {
			
			String dataUrl = RecApp.makeUrl(getResources().getString(R.string.url_guide_call));
			
			Map send = RecApp.instance.send_map();
			LoginModel model = (LoginModel)RecApp.preference.get(Constents.LOGIN_INFO);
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
		
		
		@Override
		protected void onPostExecute(Map map) {
			progressDialog.dismiss();
			if(map != null) {
				int result = (Integer)map.get("code");
				if(result == 0) {
					// Kept in the static fields that gotoCheck and gotoConfirm send on.
					cid = (String)map.get("cid");
					// The reply must carry total as an Integer.
					total = (Integer)map.get("total");
					
					// 서비스 시작 유무 체크
					if(!isServiceRunning()) {
						Intent intent = new Intent(CountCompleteActivity.this, TimCountService.class);
						startService(intent);
					}
					
					sec = 0;
					min = 0;
					
					// The timer is created only after a successful response, so nothing ticks
					// while the request is pending or after a failure. A timer from an earlier
					// request of this screen is cancelled first, so only one ticks.
					if(T != null) T.cancel();
					T =  new Timer();
					timerCount();
				} else {
					Toast.makeText(CountCompleteActivity.this, (String)map.get("message"), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(CountCompleteActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
