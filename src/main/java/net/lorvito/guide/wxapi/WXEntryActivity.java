/*
 * Serves as the launch screen with register and login buttons, and also handles the Weixin OAuth
 * sign-in flow and the choice between a LAN server and the public server. On create it stores the
 * public server address and fetches the app id and secret with getWeixin, which then builds the
 * SDK object. On each resume setServerAdd picks the server from the saved login and the current
 * Wi-Fi, and pingServer runs when that choice is not the LAN. An auth response flows through
 * onResp, getResult, the handler, getUID, the handler again and loginWX, alternating background
 * threads with the UI thread.
 */
package net.lorvito.guide.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.account.NetLoginActivity;
import net.lorvito.guide.activities.account.RegisterSecondActivity;
import net.lorvito.guide.activities.contents.MenuCatActivity;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.NotificationService;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.models.WeixinModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;
import net.lorvito.guide.utils.dialog.SingleSelectDialog;
import net.lorvito.guide.utils.wexin.JsonUtils;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener, SingleSelectDialog.SingleSelectDialogDelegate
{
	private Button register_btn, login_btn;

	/**
	 * Assigned only in getWeixin.onPostExecute on success. getResult reads its id and secret, so
	 * the token exchange needs that fetch to have finished first.
	 */
	private WeixinModel wx_model;
	/**
	 * Null until getWeixin succeeds. sendAuth and onNewIntent call it directly, so they rely on
	 * that fetch having completed.
	 */
	private IWXAPI api;
	private SendAuth.Req req;
	private WifiManager wifiManager;
	/**
	 * Last result of connectToAP: 1 if the saved SSID appeared in the scan, -1 if not.
	 */
	private int con = 0;
	/**
	 * Set by setServerAdd and read right after it in onResume. True means the LAN address is
	 * already chosen, so no ping is needed.
	 */
	private boolean is_wifi = false;

	private static final String TAG = "WXEntryActivity";
	/**
	 * Message.what codes for the two handler stages: token received, then profile received.
	 */
	protected static final int RETURN_OPENID_ACCESSTOKEN = 0;
	protected static final int RETURN_NICKNAME_UID = 1;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_logo);

		// The public address is written before getWeixin is started, so the settings hold a server
		// address before any request is made.
		RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
		new getWeixin().execute();

		register_btn = (Button) this.findViewById(R.id.logo_register_btn);
		register_btn.setOnClickListener(this);
		login_btn = (Button) this.findViewById(R.id.logo_login_btn);
		login_btn.setOnClickListener(this);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Chooses between the LAN address saved with the last login and the built-in public addresses.
	 * It writes both SERVER_ADDRESS and PLUMBLE_SERVER, so the two keys always change together.
	 */
	private void setServerAdd()
	{
		LoginModel lmodel = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);

		if (lmodel != null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (RecApp.IsWifiAvailable(this))
			{
				String ssid = wifiInfo.getSSID();
				// The check uses contains rather than equals, because getSSID usually returns the
				// name wrapped in double quotes. For example, a saved wifi of Guide matches a
				// reported SSID of "Guide" with quotes. Both saved fields must be non-empty,
				// because an empty saved wifi would be contained in every SSID.
				if ((!lmodel.getAddr().isEmpty()) && (!lmodel.getWifi().isEmpty()) && (ssid.contains(lmodel.getWifi())))
				{
					RecApp.instance.preference.put(Constents.SERVER_ADDRESS, lmodel.getAddr());
					RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, lmodel.getAddr());
					is_wifi = true;
				}
				else
				{
					RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
					RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, getString(R.string.app_plumble_server));
					is_wifi = false;
				}
			}
			else
			{
				RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
				RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, getString(R.string.app_plumble_server));
				is_wifi = false;
			}
		}
		else
		{
			RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
			RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, getString(R.string.app_plumble_server));
			is_wifi = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// setServerAdd must run first because it sets is_wifi, which the next check reads.
		setServerAdd();
		if (!is_wifi)
			new pingServer().execute();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.logo_login_btn:
			Intent intent_login = new Intent(this, NetLoginActivity.class);
			startActivity(intent_login);
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		case R.id.logo_register_btn:
			Intent intent_register = new Intent(this, RegisterSecondActivity.class);
			startActivity(intent_register);
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
			break;
		case R.id.logo_wx_btn:
			sendAuth();
			break;
		}
	}

	/**
	 * Starts the SDK login only when a WeixinModel with a non-empty id and secret has been cached.
	 * Otherwise it shows a short toast. The reply comes back later through onNewIntent and onResp,
	 * not from this call.
	 */
	private void sendAuth()
	{
		if (RecApp.instance.preference.get(Constents.WEIXIN_INFO) != null)
		{
			WeixinModel wimodel = (WeixinModel) RecApp.instance.preference.get(Constents.WEIXIN_INFO);
			if ((wimodel.getId() != null) && (!wimodel.getId().isEmpty()) && (wimodel.getSec() != null) && (!wimodel.getSec().isEmpty()))
			{
				req = new SendAuth.Req();
				req.scope = Constents.WEIXIN_SCOPE;
				req.state = Constents.WEIXIN_STATE;
				api.sendReq(req);
			}
			else
				Toast.makeText(this, "没有微信号", Toast.LENGTH_SHORT).show();
		}
		else
			Toast.makeText(this, "没有微信号", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Second stage, run on a new thread. It fetches the profile for the openid and token, then
	 * posts RETURN_NICKNAME_UID to the handler. A null response or a missing field, such as
	 * unionid, throws JSONException before the message is built, so the flow stops with only a
	 * stack trace.
	 */
	private void getUID(final String openId, final String accessToken)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String httpUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
				try
				{
					JSONObject resultJson = JsonUtils.initSSLWithHttpClinet(httpUrl);
					if (resultJson == null)
						return;

					String nickname = resultJson.getString("nickname");
					String openid = resultJson.getString("openid");
					String unionid = resultJson.getString("unionid");
					String city = resultJson.getString("city");
					String province = resultJson.getString("province");
					String country = resultJson.getString("country");
					String headimgurl = resultJson.getString("headimgurl");

					// Only this message crosses back to the UI thread, where the handler continues
					// the flow.
					Message msg = handler.obtainMessage();
					msg.what = RETURN_NICKNAME_UID;
					Bundle bundle = new Bundle();
					bundle.putString("nickname", nickname);
					bundle.putString("openid", openid);
					bundle.putString("unionid", unionid);
					bundle.putString("city", city);
					bundle.putString("province", province);
					bundle.putString("country", country);
					bundle.putString("headimgurl", headimgurl);
					msg.obj = bundle;

					handler.sendMessage(msg);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The SDK delivers responses to this activity as a new Intent. setIntent keeps getIntent
	 * current, and handleIntent routes the intent to onReq or onResp.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent");
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req)
	{
		Log.e(TAG, "onReq");
	}

	@Override
	public void onResp(BaseResp resp)
	{
		Log.e(TAG, "onResp");
		// This cast assumes every response is a SendAuth reply, since this activity only sends
		// SendAuth requests.
		SendAuth.Resp sendResp = (SendAuth.Resp) resp;
		String result = sendResp.code;

		// errCode 0 is success. Any other code, such as a cancel or a denial, ends the flow here
		// silently.
		if (resp.errCode == 0)
		{
			Log.e("login success:", "success");
			getResult(result);
		}

	}

	/**
	 * First stage, run on a new thread. It exchanges the one-time auth code for an openid and
	 * access token, using the id and secret from wx_model, then posts RETURN_OPENID_ACCESSTOKEN.
	 * An error reply without openid throws JSONException, so nothing is posted.
	 */
	private void getResult(final String code)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String httpUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + wx_model.getId() + "&secret="
						+ wx_model.getSec() + "&code=" + code + "&grant_type=authorization_code";
				try
				{
					JSONObject resultJson = JsonUtils.initSSLWithHttpClinet(httpUrl);
					if (resultJson != null)
					{
						String openid = resultJson.getString("openid").trim();
						String access_token = resultJson.getString("access_token").trim();

						Log.i(TAG, "openid = " + openid);
						Log.i(TAG, "access_token received");

						Message msg = handler.obtainMessage();
						msg.what = RETURN_OPENID_ACCESSTOKEN;
						Bundle bundle = new Bundle();
						bundle.putString("openid", openid);
						bundle.putString("access_token", access_token);
						msg.obj = bundle;

						handler.sendMessage(msg);
					}
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs on the
	 * UI thread. It chains the background stages and starts loginWX, which must start from the UI
	 * thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case RETURN_OPENID_ACCESSTOKEN:
				Bundle bundle1 = (Bundle) msg.obj;
				String access_token = bundle1.getString("access_token");
				String openid = bundle1.getString("openid");
				getUID(openid, access_token);
				break;
			case RETURN_NICKNAME_UID:
				Bundle bundle2 = (Bundle) msg.obj;
				String nickname = bundle2.getString("nickname");
				String openid1 = bundle2.getString("openid");
				String headimgurl = bundle2.getString("headimgurl");

				Log.e("nicname", nickname);
				Log.e("openid", openid1);

				// The profile goes into shared app fields before the server login, so later
				// screens can show it whether or not that login succeeds.
				RecApp.instance.wx_id = openid1;
				RecApp.instance.wx_img = headimgurl;
				RecApp.instance.wx_name = nickname;

				new loginWX().execute(openid1);

				break;
			}
		}
	};

	/**
	 * Third stage. It posts the openid as "wid" to the app's own server behind a progress dialog.
	 * On code 0 it saves a LoginModel and opens the menu; on any other code it sends the user to
	 * registration.
	 */
	class loginWX extends AsyncTask<String, Void, Map>
	{
		ProgressLoadingDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressLoadingDialog(WXEntryActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(String... params)
		{
			String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_wx_login));
			Map map = RecApp.instance.send_map();
			map.put("wid", params[0]);
			ClientHttpRequestFactory requestFactory = RecApp.instance.clientHttpRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			Map res_map = null;
			try
			{
				// Any RestClientException leaves res_map null, and onPostExecute turns null into
				// the network toast.
				res_map = template.postForObject(url, map, Map.class);
			}
			catch (RestClientException e)
			{
			}
			return res_map;
		}

		@Override
		protected void onPostExecute(Map result)
		{
			progressDialog.dismiss();
			if (result != null)
			{
				int code = (Integer) result.get("code");
				if (code == 0)
				{
					// tflag decides where the local clock values come from. When it is true the
					// server supplies them; when it is false the device clock is used.
					boolean tflag = (Boolean) result.get("tflag");
					LoginModel model = new LoginModel();
					model.setBei_date((String) result.get("bei_date"));
					model.setBei_hour((Integer) result.get("bei_hour"));
					model.setBei_min((Integer) result.get("bei_minute"));
					model.setBei_sec((Integer) result.get("bei_second"));

					if (tflag)
					{
						model.setLo_date((String) result.get("local_date"));
						model.setLo_hour((Integer) result.get("local_hour"));
						model.setLo_min((Integer) result.get("local_minute"));
						model.setLo_sec((Integer) result.get("local_second"));
					}
					else
					{
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date());
						int hh = cal.get(Calendar.HOUR_OF_DAY);
						int mm = cal.get(Calendar.MINUTE);
						int sec = cal.get(Calendar.SECOND);

						// In the device-clock branch, lo_date holds epoch milliseconds as a
						// string, not a date string. At 14:05:09 device time, hour, min and sec
						// become 14, 5 and 9.
						model.setLo_date(String.valueOf(cal.getTimeInMillis()));
						model.setLo_hour(hh);
						model.setLo_min(mm);
						model.setLo_sec(sec);
					}

					model.setName((String) result.get("cname"));
					model.setPhone((String) result.get("phone"));
					model.setUid((String) result.get("uid"));
					model.setUser_name((String) result.get("username"));
					model.setTopic((String) result.get("topic"));
					model.setWifi((String) result.get("wifi"));
					model.setAddr((String) result.get("local_addr"));

					// The saved model is what setServerAdd and pingServer later read for the LAN
					// wifi name and address.
					RecApp.instance.preference.put(Constents.LOGIN_INFO, model);
					RecApp.instance.topic = model.getTopic();

					// The service starts after the topic is stored on RecApp, so it can read the
					// topic once it runs.
					startService(new Intent(WXEntryActivity.this, NotificationService.class));

					Intent intent_register = new Intent(WXEntryActivity.this, MenuCatActivity.class);
					startActivity(intent_register);
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}
				else
				{
					Intent intent_register = new Intent(WXEntryActivity.this, RegisterSecondActivity.class);
					startActivity(intent_register);
					// Only this branch finishes the activity. After a successful login the launch
					// screen stays in the back stack.
					finish();
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}
			}
			else
				Toast.makeText(WXEntryActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fetches the app id and secret from the server. On code 0 it caches them, creates and
	 * registers the SDK object, then passes the launching intent to handleIntent.
	 */
	class getWeixin extends AsyncTask<String, Void, Map>
	{
		@Override
		protected Map doInBackground(String... params)
		{
			String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_get_wexin_data));
			Map map = RecApp.instance.send_map();
			ClientHttpRequestFactory requestFactory = RecApp.instance.clientHttpRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			Map res_map = null;
			try
			{
				res_map = template.postForObject(url, map, Map.class);
			}
			catch (RestClientException e)
			{
			}
			return res_map;
		}

		@Override
		protected void onPostExecute(Map result)
		{
			if (result != null)
			{
				int code = (Integer) result.get("code");
				if (code == 0)
				{
					WeixinModel wmodel = new WeixinModel((String) result.get("weixin_id"), (String) result.get("weixin_key"));
					RecApp.instance.preference.put(Constents.WEIXIN_INFO, wmodel);
					wx_model = wmodel;
					api = WXAPIFactory.createWXAPI(WXEntryActivity.this, wmodel.getId());
					api.registerApp(wmodel.getId());
					try
					{
						// Processes a response that arrived in the intent that created the
						// activity, which onNewIntent does not see. Any NullPointerException
						// thrown here is caught and only printed.
						api.handleIntent(getIntent(), WXEntryActivity.this);
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}
				else
					Toast.makeText(WXEntryActivity.this, "没有微信号", Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(WXEntryActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks that the public server answers, then offers the LAN Wi-Fi when the saved network is
	 * visible in the last scan.
	 */
	class pingServer extends AsyncTask<String, Void, Map>
	{
		@Override
		protected Map doInBackground(String... params)
		{
			String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_server_ping));
			Map map = RecApp.instance.send_map();
			ClientHttpRequestFactory requestFactory = RecApp.instance.clientHttpRequestFactory();
			RestTemplate template = new RestTemplate(requestFactory);
			template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			template.getMessageConverters().add(new FormHttpMessageConverter());
			Map res_map = null;
			try
			{
				res_map = template.postForObject(url, map, Map.class);
			}
			catch (RestClientException e)
			{
			}
			return res_map;
		}

		@Override
		protected void onPostExecute(Map result)
		{
			if (result != null)
			{
				int code = (Integer) result.get("code");
				// The server is reachable and the saved Wi-Fi is in range, so the user chooses
				// between the two servers through selectNet.
				if (code == 0)
				{
					LoginModel lmodel = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
					if (lmodel != null)
					{
						con = connectToAP(lmodel.getWifi());
						if (con == -1)
						{
							Toast.makeText(WXEntryActivity.this, getString(R.string.no_wifi), Toast.LENGTH_SHORT).show();
						}
						else
						{
							selectNet();

						}
					}
					else
					{
						// With no saved login there is no LAN address, so the public addresses are
						// written.
						RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
						RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, getString(R.string.app_plumble_server));
					}
				}
				else
				{
					RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
					RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, getString(R.string.app_plumble_server));
				}
			}
			else
			{

				// This branch runs when the ping failed. The saved Wi-Fi is the only way left, so
				// the user is asked to join it directly instead of being offered a choice.
				final LoginModel lmodel = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
				if (lmodel != null)
				{
					con = connectToAP(lmodel.getWifi());
					if (con == -1)
					{
						Toast.makeText(WXEntryActivity.this, getString(R.string.no_wifi), Toast.LENGTH_SHORT).show();
					}
					else
					{
						AlertDialog.Builder dadb = new AlertDialog.Builder(WXEntryActivity.this);
						dadb.setTitle(getString(R.string.select_wifi));
						dadb.setMessage("WiFi-SSID : " + lmodel.getWifi() + ", 密码 : 12345678");
						dadb.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The addresses switch to LAN as soon as the system Wi-Fi picker
								// opens, not after the device has actually joined the network.
								startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
								RecApp.instance.preference.put(Constents.SERVER_ADDRESS, lmodel.getAddr());
								RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, lmodel.getAddr());
							}
						});
						dadb.setNegativeButton(android.R.string.cancel, null);
						dadb.show();
					}
				}
				else
				{
					Toast.makeText(WXEntryActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Builds the list of network options and shows it with request code 1. The choice comes back
	 * through didSelectSingleItem.
	 */
	private void selectNet()
	{
		ArrayList<String> arr = new ArrayList<>();
		for (int i = 0; i < getResources().getStringArray(R.array.photo_way).length; i++)
		{
			arr.add(getResources().getStringArray(R.array.net_way)[i]);
		}
		SingleSelectDialog pages = new SingleSelectDialog(this, this);
		pages.showDialog(arr, 0, 1, getString(R.string.select_network), "", getString(R.string.ok), getString(R.string.cancel),
				false);
	}

	@Override
	public void didSelectSingleItem(int resultPositon, int requestCode)
	{
		// Only request code 1, the code selectNet uses, is handled here.
		if (requestCode == 1)
		{
			switch (resultPositon)
			{
			// Position 0 is the LAN option. lmodel is read again here, and the only path shown to
			// this dialog is after pingServer found a saved login.
			case 0:
				final LoginModel lmodel = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
				AlertDialog.Builder dadb = new AlertDialog.Builder(this);
				dadb.setTitle(getString(R.string.select_wifi));
				dadb.setMessage("WiFi-SSID : " + lmodel.getWifi() + ", 密码 : 12345678");
				dadb.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
						RecApp.instance.preference.put(Constents.SERVER_ADDRESS, lmodel.getAddr());
						RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, lmodel.getAddr());

					}
				});
				dadb.setNegativeButton(android.R.string.cancel, null);
				dadb.show();
				break;
			case 1:
				// Position 1 is the public server, so the built-in addresses are restored.
				RecApp.instance.preference.put(Constents.SERVER_ADDRESS, getString(R.string.app_server));
				RecApp.instance.preference.put(Constents.PLUMBLE_SERVER, getString(R.string.app_plumble_server));
				break;
			}
		}
	}

	// Returns 1 if the given SSID is among the scanned networks, -1 otherwise
	public int connectToAP(String networkSSID)
	{
		// Uses the results of the last scan the system ran, because no new scan is requested here.
		// The check is an exact match against the saved name, unlike the contains test in
		// setServerAdd.
		List<ScanResult> scanResultList = wifiManager.getScanResults();

		for (ScanResult result : scanResultList)
		{
			if (result.SSID.equals(networkSSID))
			{
				return 1;
			}
		}
		return -1;
	}
}
