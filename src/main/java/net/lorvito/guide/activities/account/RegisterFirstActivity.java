/*
 * Collects the display name and profile photo for a new account, then registers the account with
 * the server. A photo comes from the camera or the picker, is cropped square, checked for size and
 * uploaded, and the upload callback stores the server file name that registration later sends.
 * When RecApp holds a non-empty wx_id, the name and image come from wx_name and wx_img instead.
 * Pressing next posts the phone data, the password from the previous screen, verify_code and the
 * name in a background task. On success it saves a LoginModel, starts NotificationService and
 * opens MenuCatActivity.
 */
package net.lorvito.guide.activities.account;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.activities.contents.MenuCatActivity;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.NotificationService;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.models.PhoneModel;
import net.lorvito.guide.utils.CameraActivity;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;
import net.lorvito.guide.utils.dialog.SingleSelectDialog;
import net.lorvito.guide.utils.imageUpload.ImageFileUploadAsync;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RegisterFirstActivity extends CameraActivity implements View.OnClickListener, SingleSelectDialog.SingleSelectDialogDelegate, ImageFileUploadAsync.ResultsListener {

	/**
	 * Request code that didSelectSingleItem matches the photo-source dialog result against.
	 */
	private static final int BUSINESS_PHOTO = 0;

	private TextView back_txt;

	private EditText name_txt;

	private ImageView capure_img,result_img;
	private Button next_btn;

	/**
	 * file_name is what registration sends as the image: wx_img from onCreate or the server file
	 * name from onResultsData, and next is refused while it is null or empty. pass is the password
	 * that RegisterFourActivity puts in the "pass" extra.
	 */
	private String file_name,pass;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_first);
        pass = getIntent().getStringExtra("pass");
        back_txt = (TextView)findViewById(R.id.first_back);
        back_txt.setOnClickListener(this);

        name_txt = (EditText)findViewById(R.id.first_name);

        capure_img = (ImageView)findViewById(R.id.first_image_capture);
        capure_img.setOnClickListener(this);
        result_img = (ImageView)findViewById(R.id.first_result_img);
        result_img.setOnClickListener(this);
        next_btn = (Button)findViewById(R.id.first_next_btn);
		next_btn.setOnClickListener(this);

		// Only a non-null, non-empty wx_id prefills the form; then name, picture and file_name
		// come from RecApp, so next works without uploading a photo.
		if(RecApp.instance.wx_id != null){
			if(!RecApp.instance.wx_id.isEmpty()){
				name_txt.setText(RecApp.instance.wx_name);
				Picasso.with(this).load(RecApp.instance.wx_img).into(capure_img);
				file_name= RecApp.instance.wx_img;
			}
		}

	}

	/**
	 * The slide-right transition is set after super.onBackPressed so the closing screen leaves to
	 * the right, the same as with the back text.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.first_back:
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				break;

			// Both image views open the same source dialog, so a photo can be chosen again after
			// one is shown; the choices are copied from the photo_way string array each time.
			case R.id.first_image_capture:
				ArrayList<String> photo_way = new ArrayList<String>();
				for(int i = 0;i<this.getResources().getStringArray(R.array.photo_way).length;i++){
					photo_way.add(this.getResources().getStringArray(R.array.photo_way)[i]);
				}
				SingleSelectDialog singleSelectDialog = new SingleSelectDialog(RegisterFirstActivity.this,RegisterFirstActivity.this);
				singleSelectDialog.showDialog(photo_way,0,0,getString(R.string.dialog_select_loading_photo_way),"",getString(R.string.ok),getString(R.string.cancel),false);
				break;

			case R.id.first_result_img:
				ArrayList<String> photo_way1 = new ArrayList<String>();
				for(int i = 0;i<this.getResources().getStringArray(R.array.photo_way).length;i++){
					photo_way1.add(this.getResources().getStringArray(R.array.photo_way)[i]);
				}
				SingleSelectDialog singleSelectDialog1 = new SingleSelectDialog(RegisterFirstActivity.this,RegisterFirstActivity.this);
				singleSelectDialog1.showDialog(photo_way1,0,0,getString(R.string.dialog_select_loading_photo_way),"",getString(R.string.ok),getString(R.string.cancel),false);
				break;

			// An empty name is flagged on the field first; a missing image is reported only once a
			// name is present.
			case R.id.first_next_btn:
				if(name_txt.getText().toString().isEmpty()) {
					name_txt.setError(getString(R.string.input_name));
					Toast.makeText(RegisterFirstActivity.this, getString(R.string.input_name), Toast.LENGTH_SHORT).show();
				}else{
					if(file_name!=null && !file_name.isEmpty()){
						/* 1.服务器区号 2.手机号  3.服务器图片文件名 4.密码 5.验证码 6.微信唯一ID 7.用户名*/
						PhoneModel p_model = (PhoneModel) RecApp.instance.preference.get(Constents.PHONE_INFO);
						// The seven values are read back by index in doInBackground, so this order
						// and that one must change together.
						new registerUser().execute(p_model.getId(),p_model.getPhone(),file_name,pass,RecApp.instance.verify_code,RecApp.instance.wx_id,name_txt.getText().toString());

					}else{
						Toast.makeText(RegisterFirstActivity.this, getString(R.string.select_image), Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Position 0 starts a camera capture with request code 100, and position 1 opens the crop
	 * library's picker; both results come back through onActivityResult.
	 */
	@Override
	public void didSelectSingleItem(int resultPositon, int requestCode) {

		switch (requestCode) {
			case BUSINESS_PHOTO:
				if(resultPositon==0){
					takeMedia(100);
				}else if(resultPositon==1){
					Crop.pickImage(this);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Picker and camera results both go to beginCrop, and only a successful crop swaps the views
	 * and starts the upload. A cancelled crop does nothing, and a camera result with no file URI
	 * is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(result.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			if (resultCode == RESULT_OK) {
				Uri uri = Crop.getOutput(result);
				capure_img.setVisibility(View.GONE);
				result_img.setVisibility(View.VISIBLE);
				registerPhoto(uri);
			} else if (resultCode == Crop.RESULT_ERROR) {
				Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 100 && resultCode == RESULT_OK) {
			Uri selectedImage = getFileUri();
			if (selectedImage != null) {
				beginCrop(selectedImage);
			}
		}
	}

	/**
	 * The destination is always the file named cropped in the cache directory, so each crop
	 * overwrites the previous one; asSquare fixes the ratio at one to one.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(this);
	}

	/**
	 * An oversized file or an offline device each stop with a toast and leave file_name unchanged;
	 * otherwise the file path is uploaded and the result arrives in onResultsData.
	 */
	private void registerPhoto(Uri uri) {
		File file = new File(uri.getPath());
		// The limit is Constents.IMG_SIZE, 10 MiB.
		if (file.length() > Constents.IMG_SIZE)
		{
			Toast.makeText(this, R.string.alert_photo_size_exceed,
					Toast.LENGTH_SHORT).show();
		} else {
			String filePath = uri.getPath();
			if (RecApp.instance.isNetworkState(this)) {

				ImageFileUploadAsync upload_task = new ImageFileUploadAsync(this,
						getString(R.string.url_upload_img));
				upload_task.execute(filePath);
				upload_task.onResultsData(this);
			} else {
				Toast.makeText(this,
						getString(R.string.confirm_network),
						Toast.LENGTH_LONG).show();
			}

		}
	}


	/**
	 * Called by the upload task. The preview loads from the returned URL, but the file name, not
	 * the URL, is what registration later sends as img.
	 */
	@Override
	public void onResultsData(String photo_url,String filename) {

		Picasso.with(this).load(photo_url).into(result_img);
		file_name = filename;
	}

	/**
	 * Posts the registration form off the main thread and turns the reply into a saved login or an
	 * error toast. The params must be the seven strings passed from onClick.
	 */
	class registerUser extends AsyncTask<String,Void,Map> {
		/**
		 * Created in onPreExecute and dismissed first in onPostExecute, whatever the outcome.
		 */
		ProgressLoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressLoadingDialog(RegisterFirstActivity.this);
			progressDialog.show();
		}

		@Override
		protected Map doInBackground(String... params) {
			// send_map supplies the base form from RecApp, and the seven fields plus flag 2 are
			// added to it.
			String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_register_user));
			final Map s_map = RecApp.instance.send_map();
			s_map.put("area",params[0]);
			s_map.put("phone",params[1]);
			s_map.put("img",params[2]);
			s_map.put("password",params[3]);
			s_map.put("code",params[4]);
			s_map.put("wid", params[5]);
			s_map.put("username", params[6]);
			s_map.put("flag",2);
			ClientHttpRequestFactory factory = RecApp.instance.clientHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(factory);
			// Jackson and form converters are appended to the template's list before the map is
			// posted, and the reply is read as a Map.
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			try {
				return restTemplate.postForObject(url,s_map,Map.class);
			} catch (RestClientException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map map) {

			progressDialog.dismiss();
			if(map != null){
				// Code 0 means success. Codes 104 to 113 and 115 each map to their own error
				// string, and any other code, such as 114, shows the server's message field.
				int code = (int)map.get("code");
				if(code==0){
					boolean tflag = (boolean)map.get("tflag");
					LoginModel p_model = new LoginModel();
					p_model.setBei_date((String)map.get("bei_date"));
					p_model.setBei_hour((int) map.get("bei_hour"));
					p_model.setBei_min((int) map.get("bei_minute"));
					p_model.setBei_sec((int) map.get("bei_second"));
					// tflag chooses the source of local time: the server's local fields or the
					// device clock. For example, at 14:05:09 on the device the model gets hour 14,
					// minute 5, second 9, and lo_date the current epoch milliseconds as text.
					if (tflag) {
						p_model.setLo_date((String)map.get("local_date"));
						p_model.setLo_hour((int) map.get("local_hour"));
						p_model.setLo_min((int) map.get("local_minute"));
						p_model.setLo_sec((int) map.get("local_second"));
					} else {
						Calendar go_cal = Calendar.getInstance();
						go_cal.setTime(new Date());
						int go_hour = go_cal.get(Calendar.HOUR_OF_DAY); // 0~23, as the server's hours
						int go_min = go_cal.get(Calendar.MINUTE);
						int go_sec = go_cal.get(Calendar.SECOND);
						// The date is stored as epoch milliseconds in text, as MenuCatActivity reads it.
						p_model.setLo_date(String.valueOf(go_cal.getTimeInMillis()));
						p_model.setLo_hour(go_hour);
						p_model.setLo_min(go_min);
						p_model.setLo_sec(go_sec );
					}

					// The remaining profile fields are copied straight from the reply, so a key
					// missing from the map is passed on as null.
					p_model.setName((String)map.get("cname"));
					p_model.setPhone((String)map.get("phone"));
					p_model.setUid((String)map.get("uid"));
					p_model.setUser_name((String)map.get("username"));
					p_model.setTopic((String)map.get("topic"));
					p_model.setWifi((String)map.get("wifi"));
					p_model.setAddr((String)map.get("local_addr"));

					// 数据保存到本地
					// 获取当前登录信息，存储
					RecApp.instance.preference.put(Constents.LOGIN_INFO,p_model);
					// 当前主题 ID
					RecApp.instance.topic = p_model.getTopic();
					//开启服务
					startService(new Intent(RegisterFirstActivity.this, NotificationService.class));
					//注册成功
					Intent n_intent = new Intent(RegisterFirstActivity.this, MenuCatActivity.class);
					// Closing this screen and the password screen keeps back navigation from the
					// menu out of registration. fou_act is set in RegisterFourActivity.onCreate
					// and cleared in its onDestroy.
					finish();
					 //   结束 Register fourActivity
					RegisterFourActivity fou_act = (RegisterFourActivity) RegisterFourActivity.fou_act;
					if (fou_act != null)
						fou_act.finish();
					// The menu starts only after both registration screens have been asked to
					// finish.
					startActivity(n_intent);
					overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				}else if(code==104){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_104),Toast.LENGTH_LONG).show();
				}else if(code==105){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_105),Toast.LENGTH_LONG).show();
				}else if(code==106){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_106),Toast.LENGTH_LONG).show();
				}else if(code==107){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_107),Toast.LENGTH_LONG).show();
				}else if(code==108){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_108),Toast.LENGTH_LONG).show();
				}else if(code==109){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_109),Toast.LENGTH_LONG).show();
				}else if(code==110){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_110),Toast.LENGTH_LONG).show();
				}else if(code==111){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_111),Toast.LENGTH_LONG).show();
				}else if(code==112){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_112),Toast.LENGTH_LONG).show();
				}else if(code==113){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_113),Toast.LENGTH_LONG).show();
				}else if(code==115){
					Toast.makeText(RegisterFirstActivity.this,getString(R.string.error_115),Toast.LENGTH_LONG).show();
				}else{
					String msg = (String)map.get("message");
					Toast.makeText(RegisterFirstActivity.this,msg,Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(RegisterFirstActivity.this,getString(R.string.confirm_network),Toast.LENGTH_SHORT).show();
			}

		}
	}
}
