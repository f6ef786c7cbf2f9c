/*
 * Shows the payment result screen with a fixed amount of 1234 in the value label. The back link
 * and the hardware back key both close the screen with the same right-slide transition. The five
 * item views are bound but not written to here.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.lorvito.guide.R;

public class PayResultActivity extends Activity {

    private TextView back_txt, pay_value, item_1, item_2, item_3, item_4, item_5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        //init
        back_txt = (TextView)findViewById(R.id.pay_result_back);
        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Applied after finish so the closing animation replaces the default transition,
                // matching onBackPressed below.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
        pay_value = (TextView)findViewById(R.id.pay_result_value);
        pay_value.setText(getString(R.string.label_pay_value, String.valueOf(1234)));
        item_1 = (TextView)findViewById(R.id.pay_result_1);
        item_2 = (TextView)findViewById(R.id.pay_result_2);
        item_3 = (TextView)findViewById(R.id.pay_result_3);
        item_4 = (TextView)findViewById(R.id.pay_result_4);
        item_5 = (TextView)findViewById(R.id.pay_result_5);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
