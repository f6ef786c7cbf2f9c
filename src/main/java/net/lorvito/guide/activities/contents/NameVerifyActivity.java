/*
 * Shows a name entry screen with a text field, a save button and a back link. Only the back link
 * has a case in onClick, where it closes the screen. Both the link and the system back key use the
 * right-slide exit animation.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.lorvito.guide.R;

public class NameVerifyActivity extends Activity implements View.OnClickListener {
    private TextView back_txt;
    private EditText name_txt;
    private Button save_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_verify);

        back_txt = (TextView) findViewById(R.id.real_name_back);
        back_txt.setOnClickListener(this);

        name_txt = (EditText) findViewById(R.id.real_name_txt);

        save_btn = (Button) findViewById(R.id.real_name_btn);
        save_btn.setOnClickListener(this);


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.real_name_back:
                // finish() comes before the transition override so this exit animates the same way
                // as onBackPressed.
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
        }

    }
}
