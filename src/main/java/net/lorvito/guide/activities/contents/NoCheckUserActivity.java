/*
 * Shows two counts passed in as intent extras, "total" and "count", each defaulting to 0. A back
 * link closes the screen. Tapping the summary row opens NoCheckListActivity for the same cid with
 * flag 2.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.lorvito.guide.R;

public class NoCheckUserActivity extends Activity {

    /**
     * Held only to pass on to the list screen, and may be null if the extra was not supplied.
     */
    private String cid;
    private TextView back_txt,count, number;
    private RelativeLayout lay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_check_user);

        cid = getIntent().getStringExtra("cid");
        int cnt = getIntent().getIntExtra("count", 0);
        int total = getIntent().getIntExtra("total", 0);

        count = (TextView) findViewById(R.id.no_check_count);
        // The view named count shows the "total" extra, and the view named number below shows the
        // "count" extra. For example, total 12 and count 3 display "12" and "3".
        count.setText(String.valueOf(total));

        number = (TextView) findViewById(R.id.no_check_num);
        number.setText(String.valueOf(cnt));

        lay = (RelativeLayout) findViewById(R.id.no_check_lay);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NoCheckUserActivity.this, NoCheckListActivity.class);
                intent.putExtra("cid", cid);
                // Flag 2 tells the list screen which set to request. Without an explicit flag it
                // would fall back to 1.
                intent.putExtra("flag", 2);
                startActivity(intent);

                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });

        back_txt = (TextView) findViewById(R.id.no_check_back);
        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
