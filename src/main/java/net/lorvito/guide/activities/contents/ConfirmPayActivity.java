/*
 * Shows a payment confirmation built from two intent extras, a count and an amount, each formatted
 * into its string resource. The back text and the back key both close the screen with a
 * slide-right transition.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.lorvito.guide.R;

public class ConfirmPayActivity extends Activity implements View.OnClickListener {
	
	private int num;
	private int pay;
	private TextView back_txt;
	private Button done_btn;
	private TextView pay_num, pay_val;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_pay);
		
		// An absent extra falls back to 1, so a launch without "pay" shows 1 as the amount.
		num = getIntent().getIntExtra("num", 1);
		pay = getIntent().getIntExtra("pay", 1);
		
		back_txt = (TextView)findViewById(R.id.conf_pay_back);
		back_txt.setOnClickListener(this);
		
		pay_num = (TextView)findViewById(R.id.conf_pay_num);
		pay_num.setText(getString(R.string.label_confirm_pay, String.valueOf(num)));
		
		pay_val = (TextView)findViewById(R.id.conf_pay_value);
		pay_val.setText(getString(R.string.label_pay_value, String.valueOf(pay)));
		
		done_btn = (Button)findViewById(R.id.conf_pay_done);
		done_btn.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set right after leaving so the slide-right animation replaces the default transition.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.conf_pay_back:
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			break;
		}
	}
}
