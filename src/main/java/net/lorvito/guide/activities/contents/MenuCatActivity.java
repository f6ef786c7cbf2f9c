/*
 * Builds a menu screen from the login record stored under Constents.LOGIN_INFO in
 * RecApp.preference. For two sets of time fields (bei_* and lo_*), it shows an analog clock, a
 * digital clock and a date line. Every view is looked up once in onCreate, and onClick routes each
 * tapped tile to another activity. Forward navigation uses the left-slide animations; leaving uses
 * the right-slide ones, or the top-slide pair for the start button.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.clocks.DigitalClock;
import net.lorvito.guide.utils.clocks.MyAnalogClock;

public class MenuCatActivity extends Activity implements View.OnClickListener {
    private MyAnalogClock baij_clock, self_clock;
    private ImageView user_img;
    private LoginModel loginModel;
    private LinearLayout menu_lay_0, menu_lay_1, menu_lay_2, menu_lay_3, menu_lay_4, menu_lay_5;

    private TextView baij_date, self_date;
    private LinearLayout baij_digit_lay, self_digit_lay;
    private DigitalClock baij_digit_clock, self_digit_clock;
    private Button start_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_cat);

        // onCreate needs this entry to exist and to be a LoginModel. The clock and date setup
        // below uses it with no null check, so a missing entry stops the screen at the first
        // clock.
        loginModel = (LoginModel) RecApp.preference.get(Constents.LOGIN_INFO);

        baij_clock = (MyAnalogClock) findViewById(R.id.baij_clock);
        // The analog and digital clocks for each side are seeded from the same hour, minute and
        // second getters, so both show the same starting time.
        baij_clock.setTime(loginModel.getBei_hour(), loginModel.getBei_min(),  loginModel.getBei_sec());

        self_clock = (MyAnalogClock) findViewById(R.id.self_clock);
        self_clock.setTime(loginModel.getLo_hour(), loginModel.getLo_min(),  loginModel.getLo_sec());


        user_img = (ImageView) findViewById(R.id.menu_cat_user_img);
        user_img.setOnClickListener(this);

        menu_lay_0 = (LinearLayout) findViewById(R.id.menu_lay_0);
        menu_lay_0.setOnClickListener(this);
        menu_lay_1 = (LinearLayout) findViewById(R.id.menu_lay_1);
        menu_lay_1.setOnClickListener(this);
        menu_lay_2 = (LinearLayout) findViewById(R.id.menu_lay_2);
        menu_lay_2.setOnClickListener(this);
        menu_lay_3 = (LinearLayout) findViewById(R.id.menu_lay_3);
        menu_lay_3.setOnClickListener(this);
        menu_lay_4 = (LinearLayout) findViewById(R.id.menu_lay_4);
        menu_lay_4.setOnClickListener(this);
        menu_lay_5 = (LinearLayout) findViewById(R.id.menu_lay_5);
        menu_lay_5.setOnClickListener(this);

        start_btn = (Button) findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);

        baij_date = (TextView) findViewById(R.id.baij_date);
        self_date = (TextView) findViewById(R.id.self_date);

        baij_digit_lay = (LinearLayout) findViewById(R.id.baij_digit_lay);
        self_digit_lay = (LinearLayout) findViewById(R.id.self_digit_lay);

        // The digital clocks are built in code rather than in the layout. Each is added to its
        // placeholder LinearLayout with wrap-content size, the same text color and a text size of
        // 12.
        baij_digit_clock = new DigitalClock(this, loginModel.getBei_hour(), loginModel.getBei_min(), loginModel.getBei_sec());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        baij_digit_clock.setLayoutParams(params);
        baij_digit_clock.setTextColor(Color.parseColor("#7a7e83"));
        baij_digit_clock.setTextSize(12);
        baij_digit_lay.addView(baij_digit_clock);

        // The date field is a string holding a millisecond count since the epoch. Long.parseLong
        // throws NumberFormatException for any non-numeric or empty value, and that ends onCreate.
        final String bj_str = loginModel.getBei_date();

        Date bj_dt = new Date(Long.parseLong(bj_str));
        // "MMMM" gives the full month name in the Chinese locale, then a dash and the two-digit
        // day. The character appended below completes the day part, so the value 0 gives the
        // epoch's month and day in the device's default time zone.
        DateFormat bj_Date = new SimpleDateFormat("MMMM-dd", Locale.CHINA);

        baij_date.setText(bj_Date.format(bj_dt)+"日");

        self_digit_clock = new DigitalClock(this, loginModel.getLo_hour(), loginModel.getLo_min(), loginModel.getLo_sec());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        self_digit_clock.setLayoutParams(params1);
        self_digit_clock.setTextColor(Color.parseColor("#7a7e83"));
        self_digit_clock.setTextSize(12);
        self_digit_lay.addView(self_digit_clock);


        // The second date line follows the same parse-and-format steps as the first, using the
        // lo_date field.
        final String sel_str = loginModel.getLo_date();
        Date sel_dt = new Date(Long.parseLong(sel_str));
        DateFormat sel_date = new SimpleDateFormat("MMMM-dd", Locale.CHINA);

        self_date.setText(sel_date.format(sel_dt)+"日");


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The animation override runs after super.onBackPressed() so the closing screen slides out
        // to the right, matching the in-app back links.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {

        // Tiles 0, 2 and 3 and the user image all open OkWaitActivity. Only tiles 1, 4 and 5 and
        // the start button lead to distinct screens.
        switch (v.getId()) {

            case R.id.menu_lay_0:
                // This declaration is reused by the later cases. They share one switch scope and
                // only assign to it.
                Intent intent = new Intent(MenuCatActivity.this, OkWaitActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

            case R.id.menu_lay_1:
                intent = new Intent(MenuCatActivity.this, BookingCardActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

            case R.id.menu_lay_2:
                intent = new Intent(MenuCatActivity.this, OkWaitActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

            case R.id.menu_lay_3:
                intent = new Intent(MenuCatActivity.this, OkWaitActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

            case R.id.menu_lay_4:
                intent = new Intent(MenuCatActivity.this, CheckUserActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

            case R.id.menu_lay_5:
                intent = new Intent(MenuCatActivity.this, CountCompleteActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

            case R.id.start_btn:
                intent = new Intent(MenuCatActivity.this, ExplanationActivity.class);
                startActivity(intent);

                // The start button is the only target that uses the top-slide animation pair
                // instead of the left-slide one.
                overridePendingTransition(R.anim.trans_top_in, R.anim.trans_top_out);
                break;

            case R.id.menu_cat_user_img:
                intent = new Intent(MenuCatActivity.this, OkWaitActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;

        }
    }
}
