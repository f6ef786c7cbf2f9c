/*
 * Booking screen for one item whose id arrives as the mid intent extra. A date strip covering
 * today through three years ahead drives a ViewPager whose adapter builds a BookingFragment for
 * each page. A fragment reports the chosen slot and head count back through getBookingNum, which
 * updates the price label and the fields the booking request later reads. The done button refuses
 * to send while the count is zero. Otherwise bookingData posts uid, mid, date, time and num, and
 * on code 0 it refreshes the reporting fragment's list and opens PayListActivity with the same
 * values plus the price.
 */
package net.lorvito.guide.activities.contents;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.adapters.CustomDateAdapter;
import net.lorvito.guide.adapters.datePicker.DatePagerFragmentAdapter;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.fragments.BookingFragment;
import net.lorvito.guide.models.DateItem;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;
import net.lorvito.guide.utils.view.DateRecyclerView;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class BookingActivity extends FragmentActivity {

  private BookingFragment booking_frag;
  private DateRecyclerView date_view;
  private ViewPager viewPager;
  private TextView month_txt;
  private TextView back_txt;
  public TextView value_txt;
  private Button done_btn;

  /**
   * Item id from the launching intent, passed to every page fragment and to the booking request.
   */
  private String mid;
  private int pay;
  /**
   * These fields are set only by getBookingNum; num stays 0 until a fragment reports a count,
   * which keeps the done button from sending.
   */
  private int num;

  /**
   * Selection state reported by the fragment and read again when the request succeeds.
   */
  private int sel_pos;
  private String time;
  private String date;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_booking);

    mid = getIntent().getStringExtra("mid");

    month_txt = (TextView)findViewById(R.id.booking_month);
    date_view = (DateRecyclerView) findViewById(R.id.booking_dates);
    viewPager = (ViewPager)findViewById(R.id.viewpager);
    value_txt = (TextView) findViewById(R.id.booking_value);

    // The price starts at 0 until a count is reported.
    value_txt.setText(getString(R.string.label_pay_dol, String.valueOf(0)));

    done_btn = (Button)findViewById(R.id.booking_btn);
    done_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A nonzero num means getBookingNum has run with that count, so booking_frag, date and
        // time are assigned before bookingData reads them.
        if(num == 0) {
          Toast.makeText(BookingActivity.this, getString(R.string.input_people), Toast.LENGTH_SHORT).show();
        } else {
          new bookingData().execute();
        }
      }
    });

    back_txt = (TextView)findViewById(R.id.booking_back);
    back_txt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        BookingActivity.this.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
      }
    });

    Date startDate = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(startDate);
    // The strip spans from now to the same moment three years later, and today is also the
    // preselected date.
    cal.add(Calendar.YEAR, 3);

    Date endDate = new Date(cal.getTimeInMillis());
    Date defaultDate = startDate;

    CustomDateAdapter adapter = new CustomDateAdapter(startDate, endDate, month_txt, defaultDate);
    date_view.setAdapter(adapter);

    // Built from the strip's date adapter; each page is a BookingFragment given its position, its
    // date value and mid.
    DatePagerFragmentAdapter pagerAdapter = new DatePagerFragmentAdapter(getSupportFragmentManager(), date_view.getDateAdapter()) {

      @Override
      protected Fragment getFragment(int position, long date) {
        return BookingFragment.newInstance(position, date, mid);
      }
    };

    viewPager.setAdapter(pagerAdapter);
    date_view.setPager(viewPager);
    date_view.setDatePickerListener(new DateRecyclerView.DatePickerListener() {

      @Override
      public void onDatePickerItemClick(DateItem dateItem, int position) {
        // A date tap only shows its position in a toast; the page callbacks below do nothing.
        Toast.makeText(BookingActivity.this, "Clicked: " + position, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onDatePickerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onDatePickerPageSelected(int position) {

      }

      @Override
      public void onDatePickerPageStateChanged(int position) {
      }
    });

    /*for enabling animation use this method.*/
    adapter.setCurrentViewAnimation(AnimationUtils.loadAnimation(this, R.anim.blinking_animation));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
  }

  /**
   * Called by a fragment when the user picks a slot: it keeps the fragment for the later refresh
   * and prices the booking at 15 per person, e.g. num 3 gives pay 45 and the label shows 45
   * through label_pay_dol.
   */
  public void getBookingNum(int pos, int num, String time, String date, BookingFragment frag) {
    booking_frag = frag;
    value_txt.setText(getString(R.string.label_pay_dol, String.valueOf(num * 15)));
    pay = num * 15;
    sel_pos = pos;
    this.num = num;
    this.time = time;
    this.date = date;
  }

  class bookingData extends AsyncTask<String, Void, Map> {
    ProgressLoadingDialog progressDialog;

    @Override
    protected void onPreExecute() {
      progressDialog = new ProgressLoadingDialog(BookingActivity.this);
      progressDialog.show();
    }

    @Override
    protected Map doInBackground(String... params) {
      String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_booking_data));

      Map map = RecApp.instance.send_map();

      // Needs a LoginModel saved under LOGIN_INFO; its uid is sent as uid.
      LoginModel model = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
      map.put("uid", model.getUid());
      map.put("mid", mid);
      map.put("date", date);
      map.put("time", time);
      // num is put in as an int, while the other values are strings.
      map.put("num", num);

      ClientHttpRequestFactory clientHttpRequestFactory = RecApp.instance.clientHttpRequestFactory();
      RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);

      restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
      restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

      Map response = null;
      try {
        // Failures become null and show the network toast.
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
        int code = (int)response.get("code");
        if(code == 0) {
          Log.e("Success", "success");
          // Updates the fragment that reported the selection, using the position and count it
          // reported.
          booking_frag.refreshListView(sel_pos, num);

          // PayListActivity receives the same date, time, num and mid plus the computed pay, and
          // this screen closes behind it.
          Intent intent = new Intent(BookingActivity.this, PayListActivity.class);
          intent.putExtra("date", date);
          intent.putExtra("time", time);
          intent.putExtra("num", num);
          intent.putExtra("mid", mid);
          intent.putExtra("pay", pay);
          startActivity(intent);
          BookingActivity.this.finish();
          overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
          // For a nonzero code the server message is cast to String and shown.
          Toast.makeText(BookingActivity.this, (String)response.get("message"), Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(BookingActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
      }
    }
  }
}
