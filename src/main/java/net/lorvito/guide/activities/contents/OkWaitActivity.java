/*
 * Shows a fixed waiting page; both its back text and the system Back close it with one slide-right
 * transition.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.lorvito.guide.R;

/**
 * Page for the menu entries that are still to come. Back closes it with the slide-right
 * transition.
 */
public class OkWaitActivity extends Activity {

    private TextView back_txt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok_wait);
        //init
        back_txt = (TextView)findViewById(R.id.ok_wait_back);
        // The back text finishes the activity directly, so it repeats the transition call here.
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
        // Set after super, so the slide-right animation replaces the platform's default close
        // animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
