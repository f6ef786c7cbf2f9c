/*
 * Shows a total passed in by the caller and lets the user open the list behind it. The "cid" and
 * "total" extras are read once in onCreate; tapping the row forwards the same cid to
 * NoCheckListActivity with flag set to 1. Back actions close the screen with the right-slide
 * transition.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.lorvito.guide.R;

public class TotalCheckActivity extends Activity{

    private RelativeLayout check_lay;
    private TextView back_txt, val;
    /**
     * Kept as a field so the click listener can forward the cid after onCreate returns.
     */
    private String cid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_check);
        //init
        cid = getIntent().getStringExtra("cid");
        check_lay = (RelativeLayout)findViewById(R.id.total_check_lay);
        check_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TotalCheckActivity.this, NoCheckListActivity.class);
                intent.putExtra("cid", cid);
                // NoCheckListActivity receives the flag value 1 whenever it is opened from this
                // screen.
                intent.putExtra("flag", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });
        back_txt = (TextView)findViewById(R.id.total_check_back);
        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
        val = (TextView)findViewById(R.id.total_check_val);
        // The total arrives as preformatted text and is shown unchanged; if the extra is missing,
        // the TextView shows an empty string.
        val.setText(getIntent().getStringExtra("total"));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

}
